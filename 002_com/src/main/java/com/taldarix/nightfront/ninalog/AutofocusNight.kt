package com.taldarix.nightfront.ninalog

import java.time.LocalDate

/** One night's cadence: what was imaged, the mid-night runs by cause, and the imaging span per
 *  counted run. */
data class AutofocusNight(
    val night: LocalDate,
    val imagingSpanHours: Double,
    val lightHours: Double,
    val midNightByCause: List<AutofocusCauseCount>,
    /** Mid-night runs that failed, by cause. */
    val failedMidNightByCause: List<AutofocusCauseCount>,
    val intervalRuns: Int,
    val intervalHours: Double?,
)
