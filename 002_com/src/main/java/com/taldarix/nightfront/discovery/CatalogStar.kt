package com.taldarix.nightfront.discovery

/** A surveyed star for the check pipeline, with its position in decimal
 *  degrees and optional V magnitude and B-V colour. */
data class CatalogStar(
    val designation: String,
    val raDeg: Double,
    val decDeg: Double,
    val vMag: Double?,
    val bMinusV: Double?,
    val source: String
)
