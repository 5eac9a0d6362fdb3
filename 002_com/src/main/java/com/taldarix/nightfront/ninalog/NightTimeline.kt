package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset

/** One night's timeline and the facts found for it. */
data class NightTimeline(
    val night: LocalDate,
    val dusk: LocalDateTime,
    val dawn: LocalDateTime,
    val end: LocalDateTime,
    val segments: List<ActivitySegment>,
    val totals: Map<ActivityType, Double>,
    val lightExposureSec: Double,
    val lightDownloadSec: Double,
    /** Whether the night has a monitor recording. */
    val monitorLogged: Boolean,
    /** Planned imaging windows, or null. */
    val planWindows: List<PlannedWindow>?,
    /** Plan status of the night, or null. */
    val planMissing: PlanStatus?,
    /** Guide-loss ranges, or null. */
    val guideLost: List<GuideStarLost>?,
    /** Readings stretches, or null. */
    val readings: List<ReadingsStretch>?,
    /** Unsafe intervals of the night. */
    val unsafeIntervals: List<Pair<LocalDateTime, LocalDateTime>> = emptyList(),
    /** The night's conditions, if any. */
    val conditions: NightConditions? = null,
    /** The night's forecast, if any. */
    val forecast: NightForecast? = null,
    /** Failed settle attempts of the night. */
    val failedSettles: List<FailedSettleMark> = emptyList(),
    /** Whether the PHD2 log covers the night. */
    val phd2LogCovers: Boolean = false,
    /** The night's local offset, if known. */
    val offset: ZoneOffset? = null,
    /** The offset pair across a clock change, if any. */
    val clockChange: Pair<ZoneOffset, ZoneOffset>? = null,
    /** Whether the PHD2 log runs outside the night's darkness. */
    val phd2LogOutsideDarkness: Boolean = false,
    /** How many unnamed conditions files could not be read. */
    val conditionsUnnamedUnreadable: Int = 0,
) {
    /** Whether the night ends before dawn. */
    fun endsBeforeDawn(): Boolean = end < dawn

    /** The night's conditions when they have files; null otherwise. */
    fun usableConditions(): NightConditions? =
        conditions?.takeIf { it.hasFiles }

    /** The readings stretches flagged unsafe; null when readings are unknown. */
    fun validReadings(): List<ReadingsStretch>? =
        readings?.filter { it.unsafe }

    /**
     * Unreadable files of the named conditions, or 0 without conditions, plus the unnamed ones,
     * e.g. 2 + 1 = 3.
     */
    val conditionsUnreadableCount: Int
        get() = (conditions?.unreadableFiles ?: 0) + conditionsUnnamedUnreadable

    /**
     * Total seconds covered by the guide-loss ranges in their union, so
     * overlapping ranges are counted once.
     */
    val totalGuideLossSec: Double
        get() {
            // Sorting by start lets one pass merge overlaps. A null list yields 0.0.
            val merged = guideLost.orEmpty().sortedBy(GuideStarLost::start)
            var total = 0.0
            // start and end bound the merged run being built. Both stay null until the first
            // range.
            var start: LocalDateTime? = null
            var end: LocalDateTime? = null
            for (lost in merged) {
                // Only a range starting strictly after the run's end opens a new run. One starting
                // exactly at the end joins it. The finished run is added first.
                if (end == null || lost.start > end) {
                    // end is set whenever start is.
                    start?.let { total += secondsBetween(it, end!!) }
                    start = lost.start
                    end = lost.end
                } else if (lost.end > end) {
                    // A range inside the run changes nothing. For example, 10:00–10:05 and
                    // 10:03–10:08 merge into 480 s, not 600.
                    end = lost.end
                }
            }
            // Adds the last open run, which the loop never flushes.
            start?.let { total += secondsBetween(it, end!!) }
            return total
        }
}
