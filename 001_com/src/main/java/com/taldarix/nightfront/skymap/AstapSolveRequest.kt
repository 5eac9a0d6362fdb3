package com.taldarix.nightfront.skymap

import java.nio.file.Path

/**
 * Everything needed to solve one plate on-device.
 */
data class AstapSolveRequest(
    val entryId: String,
    val source: Path,
    val scaleArcsecPerPx: Double,
    val raDeg: Double,
    val decDeg: Double,
    /** Catalog search radius, degrees. */
    val searchRadiusDeg: Double = 30.0,
)
