package com.taldarix.nightfront.export

/** A comparison star written into an export. */
data class ComparisonStar(
    val name: String,
    val raDeg: Double,
    val decDeg: Double,
    /** Visual magnitude. */
    val vMag: Double
)
