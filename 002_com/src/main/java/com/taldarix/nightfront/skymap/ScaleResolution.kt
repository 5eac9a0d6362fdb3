package com.taldarix.nightfront.skymap

/** The effective plate scale for one file, where it came from, and a note. */
data class ScaleResolution(
    val arcsecPerPx: Double?,
    val source: ScaleSource,
    val note: String,
)
