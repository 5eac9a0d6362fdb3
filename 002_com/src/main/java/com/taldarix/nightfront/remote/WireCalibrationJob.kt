package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

/**
 * Calibration job. Carries the selected light frames (by index), the optional master bias / dark / flat
 * paths, the filter, Bayer pattern, debayer flag, panel and binning settings, and the destination directory.
 */
@Serializable
data class WireCalibrationJob(
    val lightIndices: List<Int>,
    val masterBias: TreePath?,
    val masterDark: TreePath?,
    val masterFlat: TreePath?,
    val filter: String?,
    val bayerPattern: String?,
    val debayer: Boolean,
    val panel: String?,
    val binning: String?,
    val destinationDir: TreePath,
)
