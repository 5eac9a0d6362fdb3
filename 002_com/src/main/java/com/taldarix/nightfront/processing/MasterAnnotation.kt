package com.taldarix.nightfront.processing

/**
 * Acquisition settings annotated on a master frame. Every field is optional.
 */
data class MasterAnnotation(
    val gain: Int? = null,
    val offset: Int? = null,
    val readoutModeName: String? = null,
    val tempC: Int? = null,
    val exposureSec: Double? = null,
    val binning: String? = null,
    val filter: String? = null,
    val rotatorDeg: Double? = null,
)
