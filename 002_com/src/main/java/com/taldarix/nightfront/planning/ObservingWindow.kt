package com.taldarix.nightfront.planning

import java.time.LocalDate
import java.time.LocalTime

/**
 * One observing window over a run of nights: its [entries], total
 * [duration], rise and set times, altitude bounds, [segments] and
 * conditions.
 */
class ObservingWindow(
    val id: Int,
    val start: FillKind,
    val end: Visibility?,
    val entries: List<Frame>,
    val duration: Double,
    val conditions: NightPhase,
    val rise: LocalTime,
    val set: LocalTime,
    private val minAltitude: Double,
    val maxAltitude: Double,
    val segments: List<NightSeconds>,
    val moon: Fill,
    val weather: NightFailure?,
) {
    /** The distinct dates of the [entries], in order of first appearance. */
    val nights: List<LocalDate> = entries.map { it.date }.distinct()
    /**
     * Throws NoSuchElementException when entries is empty, as lastNight does; for entries on
     * nights d1, d1, d2, nights is [d1, d2].
     */
    val firstNight: LocalDate get() = nights.first()
    val lastNight: LocalDate get() = nights.last()

    /** The [duration] divided by the number of distinct nights. */
    val averageDuration: Double get() = duration / nights.size
}
