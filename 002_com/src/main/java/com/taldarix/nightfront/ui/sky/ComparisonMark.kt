/*
 * A comparison entry: designation, position in degrees, vMag, a nullable bMinusV and an inField
 * flag.
 */
package com.taldarix.nightfront.ui.sky

internal data class ComparisonMark(
    val designation: String,
    val raDeg: Double,
    val decDeg: Double,
    val vMag: Double,
    val bMinusV: Double?,
    val inField: Boolean,
)
