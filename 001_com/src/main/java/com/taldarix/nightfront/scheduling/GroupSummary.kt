/*
 * Turns a finished schedule into report rows at two levels. buildItems groups the schedule's slots
 * by the candidate they belong to and, for each scheduled target/plan pair, sums subframes and
 * seconds, averages sky conditions, and scores filter preference against maxBoost. buildGroups
 * then folds those rows into one row per session target, adding window utilization, a completion
 * value from Mapper, and means weighted by scheduled seconds. Both functions read the same session
 * and schedule, and buildGroups expects the output of buildItems as its items.
 */
package com.taldarix.nightfront.scheduling

import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scoring.FilterRules
import com.taldarix.nightfront.scoring.Mapper
import kotlin.math.roundToInt

/**
 * Builds one summary per scheduled target/plan pair from the slots of [schedule].
 */
fun buildItems(
    schedule: Schedule,
    session: ImagingSession,
    maxBoost: Double,
): List<TargetFilterSummary> {
    val slotsByCandidate = schedule.slots.groupBy { it.block }
    return session.scheduledTargets.map { candidate ->
        val slots = slotsByCandidate[candidate].orEmpty()
        val target = candidate.target
        val plan = candidate.plan
        val rawScheduledSubframes = slots.sumOf { it.numSubframes }
        // The fractional expected counts are summed first and rounded once, so 1.4 + 1.4 gives 3
        // rather than 2 from rounding each slot.
        val expectedSubframes = slots.sumOf { it.expectedSubframes }.roundToInt()
        val desiredSubframes = candidate.plan.desiredSubframes
        val scheduledSeconds = slots.sumOf { it.durationSeconds }
        // The takeIf guard yields null instead of NaN, which average() returns for an empty list.
        val avgAirmass = slots.takeIf { it.isNotEmpty() }?.map { it.airmass }?.average()
        val avgSeeingForecast = slots.takeIf { it.isNotEmpty() }?.map { it.seeingForecast.toDouble() }?.average()
        val avgTransparencyForecast =
            slots.takeIf { it.isNotEmpty() }?.map { it.transparencyForecast.toDouble() }?.average()
        val avgAltitudeDeg = slots.takeIf { it.isNotEmpty() }?.map { it.altitudeDeg }?.average()

        val applicable = FilterRules.selectApplicableEntries(slots, session.criteria.filterRules)
        val avgPreferenceSatisfaction =
            if (applicable.isEmpty()) {
                // Null rather than zero, so buildGroups leaves this pair out of the target's
                // weighted preference mean.
                null
            } else {
                val avg =
                    applicable
                        .map { entry ->
                            FilterRules.sumQualityBoost(
                                entry.block!!.plan.filter,
                                entry.skyConditions,
                                session.criteria.filterRules,
                            )
                        }.average()
                // This scales the average boost into 0..1. For example, 3.0 against a maxBoost of
                // 2.0 gives 1.5, which is clamped to 1.0. A non-positive maxBoost gives 0.0 and
                // avoids dividing by it.
                if (maxBoost > 0.0) {
                    (avg / maxBoost).coerceIn(0.0, 1.0)
                } else {
                    0.0
                }
            }

        TargetFilterSummary(
            target = target,
            plan = plan,
            scheduledSubframes = rawScheduledSubframes,
            expectedSubframes = expectedSubframes,
            desiredSubframes = desiredSubframes,
            scheduledSeconds = scheduledSeconds,
            avgAirmass = avgAirmass,
            avgSeeingForecast = avgSeeingForecast,
            avgTransparencyForecast = avgTransparencyForecast,
            avgAltitudeDeg = avgAltitudeDeg,
            avgPreferenceSatisfaction = avgPreferenceSatisfaction,
        )
    }
}

/**
 * Combines the per-plan [items] into one summary per target of the session.
 */
fun buildGroups(
    items: List<TargetFilterSummary>,
    schedule: Schedule,
    session: ImagingSession,
    windowSecondsByTarget: Map<Target, Long>,
): List<TargetPlanSummary> {
    val itemsByTarget = items.groupBy { it.target }
    val candidatesByTarget = session.scheduledTargets.groupBy { it.target }
    // Only imaging slots count toward completion, and each of them must carry a non-null block or
    // the !! throws.
    val imagingSlotsByCandidate = schedule.slots.filter { it.isImaging }.groupBy { it.block!! }
    val expectedSubframesByCandidate =
        imagingSlotsByCandidate.mapValues { (_, slots) -> slots.sumOf { it.expectedSubframes } }
    // The loop runs over every session target, so a target with no items still gets a row with
    // zero seconds.
    return session.targets.map { target ->
        val targetItems = itemsByTarget[target].orEmpty()
        val scheduledSeconds = targetItems.sumOf { it.scheduledSeconds }
        // A target with no known window, or a non-positive one, reports 0.0 utilization.
        val windowSeconds = windowSecondsByTarget[target] ?: 0L
        val windowUtilization =
            if (windowSeconds <= 0L) {
                0.0
            } else {
                (scheduledSeconds.toDouble() / windowSeconds.toDouble()).coerceIn(0.0, 1.0)
            }
        val meanAirmass =
            weightedAverage(
                targetItems.mapNotNull { item ->
                    item.avgAirmass?.let { value -> value to item.scheduledSeconds }
                },
            )
        val meanPreferenceSatisfaction =
            weightedAverage(
                targetItems.mapNotNull { item ->
                    item.avgPreferenceSatisfaction?.let { value -> value to item.scheduledSeconds }
                },
            ) ?: 0.0

        TargetPlanSummary(
            target = target,
            windowUtilization = windowUtilization,
            completion =
                Mapper.computeCompletion(
                    primaryTarget = target,
                    candidatesByTarget = candidatesByTarget,
                    expectedSubframesByCandidate = expectedSubframesByCandidate,
                ),
            scheduledSeconds = scheduledSeconds,
            windowSeconds = windowSeconds,
            meanAirmass = meanAirmass,
            meanPreferenceSatisfaction = meanPreferenceSatisfaction,
        )
    }
}

// Weighted by the second value of each pair; falls back to the plain mean when all weights are zero.
private fun weightedAverage(pairs: List<Pair<Double, Int>>): Double? {
    if (pairs.isEmpty()) {
        return null
    }
    val totalWeight = pairs.sumOf { (_, weight) -> weight }
    // For example, the pairs (1.2, 600) and (1.6, 200) give (720 + 320) / 800 = 1.3.
    return if (totalWeight > 0) {
        pairs.sumOf { (value, weight) -> value * weight } / totalWeight.toDouble()
    } else {
        pairs.map { (value, _) -> value }.average()
    }
}
