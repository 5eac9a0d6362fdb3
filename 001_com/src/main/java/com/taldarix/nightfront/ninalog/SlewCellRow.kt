package com.taldarix.nightfront.ninalog

/** One row of the slew grid: a cell with its charge time and stats. */
data class SlewCellRow(val cell: SlewCell, val chargeSec: Double, val stats: FileSizer)
