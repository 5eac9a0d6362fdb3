package com.taldarix.nightfront.model.seasonal

import java.time.YearMonth

/**
 * One calendar month of a seasonal plan: its nights in the horizon, the ideal and the
 * climate-expected imaging seconds, and the seconds allocated to targets.
 */
data class MonthlySummary(
    val month: YearMonth,
    val nights: Int,
    val idealImagingSec: Double,
    val expectedImagingSec: Double,
    val projectedTotalSec: Double,
)
