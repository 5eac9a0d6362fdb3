package com.taldarix.nightfront.processing

/**
 * Exposure/calibration grouping for lights.
 */
data class LightGroupKey(
    val filter: String?,
    val gain: Int?,
    val offset: Int?,
    val readoutModeName: String?,
    val tempC: Int?,
    val exposureSec: Double?,
    val binning: String?,
    val rotationClusterDeg: Double?,
)
