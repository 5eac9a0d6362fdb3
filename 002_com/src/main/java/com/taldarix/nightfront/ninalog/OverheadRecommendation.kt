/*
 * Gathers the overhead analysis result in one immutable value: per-row and slew statistics, the
 * imaging nights covered, counts of excluded processes, unclosed spans and negative durations,
 * plus the inventory and report sections.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate

data class OverheadRecommendation(
    val rows: List<OverheadRow>,
    val slewCells: List<SlewCellRow>,
    val slewSamples: List<SlewSample>,
    val startupAutofocus: OverheadSampleStats,
    val imagingNights: List<LocalDate>,
    val excludedProcesses: Int,
    val unclosedSpans: Int,
    val negativeDurations: Int,
    val inventory: OverheadInventory,
    val autofocusCadence: AutofocusCadence,
    val centring: CentringReport,
    val reductions: List<ReductionRecommendation>,
    val measured: List<MeasuredOverhead>,
    val excerptsOnly: Boolean,
    val ditherSettle: DitherSettleReport,
)
