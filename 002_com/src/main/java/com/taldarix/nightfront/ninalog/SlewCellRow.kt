package com.taldarix.nightfront.ninalog

/** Slew times for one matrix cell. */
data class SlewCellRow(
    val cell: SlewCell,
    val chargeSec: Double,
    val stats: OverheadSampleStats,
)
