package com.taldarix.nightfront.skymap

import java.nio.file.Path

/**
 * Everything needed to solve one plate.
 */
data class AstrometryNetRequest(
    val source: Path,
    val scaleArcsecPerPx: Double,
    val raDeg: Double,
    val decDeg: Double,
    /** Search cone radius, degrees. */
    val radiusDeg: Double = 10.0,
    /** Symmetric scale-bound tolerance applied around [scaleArcsecPerPx]. */
    val scaleTolerance: Double = 0.3,
)
