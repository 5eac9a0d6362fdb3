/*
 * Holds one plan's lists, bounds, flags and counts as read-only properties, and derives a few
 * views from them. Every derived view splits targets by isEnabled and keeps their list order. For
 * example, with seven disabled targets, firstFiveUnused returns the first five and overflowCount
 * returns 2; with three, it returns all three and 0.
 */
package com.taldarix.nightfront.planning

import com.taldarix.nightfront.model.Target
import java.time.LocalDate

class ObservingPlan(
    val sessionId: Long,
    val frames: List<ExposureFrame>,
    val nights: List<LocalDate>,
    private val airmasses: List<Double>,
    private val limits: List<FilterSpec>,
    val ranges: List<TargetPlan>,
    val windows: List<NightSummary>,
    val targets: List<TargetState>,
    val lowerBound: Double,
    val upperBound: Double,
    val weather: Fill,
    val sites: List<CandidateGroup>,
    val moonPhases: List<TargetNight>,
    val candidates: List<Target>,
    val constraints: List<NightAssignment>,
    val complete: Boolean,
    val strict: Boolean,
    val weight: Double,
    val minCount: Int,
    val maxCount: Int,
) {
    /**
     * Adds the two bounds without checking their order; for example, 2.0 and 3.5 give 5.5.
     */
    fun totalSpan(): Double = lowerBound + upperBound

    // The windows of the enabled targets only.
    fun collectWindows(): List<NightSummary> = targets.filter { it.isEnabled }.map { it.target }

    // The first five disabled targets.
    fun firstFiveUnused(): List<TargetState> = targets.asSequence().filter { !it.isEnabled }.take(5).toList()

    // How many disabled targets there are beyond the first five.
    fun overflowCount(): Int = (targets.count { !it.isEnabled } - 5).coerceAtLeast(0)
}
