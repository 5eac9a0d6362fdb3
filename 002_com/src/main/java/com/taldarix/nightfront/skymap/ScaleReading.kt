package com.taldarix.nightfront.skymap

/** A plate-scale reading with its note, edit flag and any problems found. */
data class ScaleReading(
    val arcsecPerPx: Double?,
    val note: String,
    val edited: Boolean,
    val problems: List<String>,
)
