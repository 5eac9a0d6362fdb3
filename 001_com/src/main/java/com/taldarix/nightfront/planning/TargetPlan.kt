package com.taldarix.nightfront.planning

import java.time.LocalDate
import java.time.LocalTime

/**
 * The planner's output row for one scheduled target.
 */
class TargetPlan(
    val id: Int,
    val kind: FillKind,
    val site: SlotState?,
    val observations: List<FilterSpec>,
    val hours: Double,
    val priority: Priority,
    val startTime: LocalTime,
    val endTime: LocalTime,
    private val minAltitude: Double,
    val fillTarget: Double,
    val windows: List<NightSeconds>,
    val limits: Limits,
    val skipReason: SkipReason?,
) {
    /** The distinct dates of the observations, in observation order. */
    val dates: List<LocalDate>

    init {
        // distinct keeps each date at its first occurrence.
        dates = observations.map { it.date }.distinct()
    }

    /**
     * Throws NoSuchElementException when there are no observations.
     */
    val firstDate: LocalDate
        get() = dates.first()
    val lastDate: LocalDate
        get() = dates.last()
    /**
     * Example: 6.0 hours over 3 dates gives 2.0. With no dates this is not finite.
     */
    val hoursPerDate: Double
        get() = hours / dates.size
}
