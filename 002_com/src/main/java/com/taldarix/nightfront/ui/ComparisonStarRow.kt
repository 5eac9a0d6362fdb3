package com.taldarix.nightfront.ui

/**
 * One detector-tray row. Pure (no Compose) so the assembly and sort are
 * unit-testable without a GUI. [inField] is null when it is not known.
 */
data class ComparisonStarRow(
    val designation: String,
    val vMag: Double,
    val bMinusV: Double?,
    val inField: Boolean?,
)
