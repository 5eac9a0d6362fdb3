package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One filter master to solve and where its solved output is written.
 * [raDeg]/[decDeg] (and [arcsecPerPixel]) are an optional plate-solve seed.
 */
data class PlateSolveTarget(
    val filter: String,
    val master: Path,
    val solvedOutput: Path,
    val raDeg: Double?,
    val decDeg: Double?,
    val arcsecPerPixel: Double?,
    val headerScaleDivisor: Double? = null,
)
