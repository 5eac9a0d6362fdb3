/*
 * Holds a source path plus optional pixel scale and RA/Dec hints, with default search radius and
 * scale tolerance.
 */
package com.taldarix.nightfront.skymap

import java.nio.file.Path

data class AstrometryNetRequest(
    val source: Path,
    val scaleArcsecPerPx: Double?,
    val raDeg: Double?,
    val decDeg: Double?,
    val radiusDeg: Double = 10.0,
    val scaleTolerance: Double = 0.3,
)
