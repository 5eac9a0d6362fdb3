/*
 * Holds one night's Autofocus figures: imaging and light hours, per-cause tallies, and an optional
 * interval estimate.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate

data class AutofocusNight(
    val night: LocalDate,
    val imagingSpanHours: Double,
    val lightHours: Double,
    val midNightByCause: List<CauseTally>,
    val failedMidNightByCause: List<CauseTally>,
    val intervalRuns: Int,
    val intervalHours: Double?,
)
