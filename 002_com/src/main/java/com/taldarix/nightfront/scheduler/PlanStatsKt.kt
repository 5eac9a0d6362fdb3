/*
 * Derives plan statistics from a Schedule and its ImagingSession. coveragePercent and
 * completionRatio give session-wide ratios. buildRows turns the schedule's slots into one
 * TargetFilterSummary per session lock run, and its nullable-model overload only picks the
 * threshold and bins. summarize then folds those rows into one TargetPlanSummary per session
 * target, weighting averages by scheduled seconds and reading each target's window seconds from
 * the supplied map.
 */
package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scoring2.ScheduleScorer
import com.taldarix.nightfront.scoring2.SortedBins
import com.taldarix.nightfront.scoring2.activeRules
import com.taldarix.nightfront.scoring2.averageRating
import com.taldarix.nightfront.scoring2.averageScoreWithRules
import com.taldarix.nightfront.scoring2.averageValue
import kotlin.math.roundToInt

/**
 * Coverage percent: net duration / total planned subframes.
 */
internal fun coveragePercent(schedule: Schedule, session: ImagingSession): Double {
    // Sums plannedSubframes over every filter of every target and returns 0.0 when that sum is
    // zero; 3600 net seconds over 120 subframes gives 3000.0.
    val totalSubs = session.targets.sumOf { it.filters.sumOf { f -> f.plannedSubframes } }
    return if (totalSubs > 0) {
        schedule.netDurationSeconds * 100.0 / totalSubs
    } else {
        0.0
    }
}

/**
 * Completion ratio: total imaged seconds / total net seconds.
 */
internal fun completionRatio(schedule: Schedule): Double {
    val totalSeconds = schedule.netDurationSeconds
    // Only imaging slots count toward the numerator, so 1800 imaged seconds against 3600 net
    // seconds yields 0.5; a zero or negative net duration yields 0.0.
    val imagedSeconds = schedule.slots
        .filter { it.isImaging }
        .sumOf { it.durationSeconds }
    return if (totalSeconds <= 0) {
        0.0
    } else {
        imagedSeconds.toDouble() / totalSeconds
    }
}

/**
 * Build per-target/filter summaries from scheduled slots.
 *
 * When [model] is null, the default threshold and bins are used.
 */
internal fun buildRows(
    schedule: Schedule,
    session: ImagingSession,
    model: ScoreCalculator?
): List<TargetFilterSummary> {
    // A null model falls back to threshold 0.0 and empty bins, which turns every non-null
    // preference score in the rows into 0.0.
    return if (model == null) {
        buildRows(schedule, session)
    } else {
        buildRows(schedule, session, model.threshold, model.lookup)
    }
}

internal fun buildRows(
    schedule: Schedule,
    session: ImagingSession,
    threshold: Double = 0.0,
    bins: SortedBins = SortedBins.empty
): List<TargetFilterSummary> {
    // Each lock run takes its own slots from this grouping, and a run with no slots gets zero sums
    // and null averages.
    val slotsByBlock = schedule.slots.groupBy { it.block }
    val rules = activeRules(session)
    return session.lockRuns.map { block ->
        val blockSlots = slotsByBlock[block].orEmpty()
        val actual = blockSlots.sumOf { it.numSubframes }
        // Expected subframes are fractional per slot and are rounded only after summing, e.g. 3.3
        // + 4.1 = 7.4 becomes 7.
        val expected = blockSlots.sumOf { it.expectedSubframes }.roundToInt()
        val requested = block.filterPlan.exposureCount
        val scheduled = blockSlots.sumOf { it.durationSeconds }
        val avgRating = averageRating(blockSlots, session)
        val avgSeeing = blockSlots.mapNotNull { it.seeingForecast?.toDouble() }.takeIf { it.isNotEmpty() }?.average()
        val avgTransparency = blockSlots.mapNotNull { it.transparencyForecast?.toDouble() }.takeIf { it.isNotEmpty() }?.average()
        val avgValue = averageValue(blockSlots, session)
        // The score is divided by threshold and clamped to 0..1, so score 3.0 with threshold 4.0
        // gives 0.75 and score 6.0 gives 1.0.
        val avgPref = averageScoreWithRules(blockSlots, rules, bins)
            ?.let { score -> if (threshold > 0.0) (score / threshold).coerceIn(0.0, 1.0) else 0.0 }

        TargetFilterSummary(
            target = block.target,
            filterPlan = block.filterPlan,
            rawScheduledSubframes = actual,
            expectedSubframes = expected,
            desiredSubframes = requested,
            scheduledSeconds = scheduled,
            avgAirmass = avgRating,
            avgSeeingForecast = avgSeeing,
            avgTransparencyForecast = avgTransparency,
            avgAltitudeDeg = avgValue,
            avgPreferenceSatisfaction = avgPref
        )
    }
}

/**
 * Summarize per-target utilization, airmass, and suitability from filter rows.
 */
internal fun summarize(
    list: List<TargetFilterSummary>,
    schedule: Schedule,
    session: ImagingSession,
    map: Map<Target, Long>
): List<TargetPlanSummary> {
    val rowsByTarget = list.groupBy { it.target }
    val lockRunsByTarget = session.lockRuns.groupBy { it.target }
    // Only imaging slots are kept, and the non-null assertion throws if any of them has no block.
    val slotsByBlock = schedule.slots.filter { it.isImaging }.groupBy { it.block!! }
    val expectedSubframesByBlock = slotsByBlock.mapValues { (_, slots) ->
        slots.sumOf { it.expectedSubframes }
    }

    return session.targets.map { target ->
        val rows = rowsByTarget[target].orEmpty()
        val scheduledSeconds = rows.sumOf { it.scheduledSeconds }
        // A target missing from the map has 0 window seconds and utilization 0.0; otherwise 5400
        // of 7200 gives 0.75, and overruns clamp to 1.0.
        val totalSeconds = map[target] ?: 0L
        val windowUtilization = if (totalSeconds <= 0) {
            0.0
        } else {
            (scheduledSeconds.toDouble() / totalSeconds).coerceIn(0.0, 1.0)
        }
        // Rows are weighted by scheduled seconds, so (1.2, 600 s) and (1.5, 1800 s) give 3420 /
        // 2400 = 1.425; all-zero weights fall back to the plain mean, and no values give null.
        val avgAirmass = rows.mapNotNull { row ->
            row.avgAirmass?.let { value -> value to row.scheduledSeconds }
        }.takeIf { it.isNotEmpty() }?.let { list ->
            val weighted = list.sumOf { (value, weight) -> value * weight }
            val weightSum = list.sumOf { (_, weight) -> weight }
            if (weightSum > 0) weighted / weightSum else list.map { (value, _) -> value }.average()
        }
        // This uses the same weighting as above, but a target with no preference values gets 0.0
        // instead of null.
        val avgPreferenceSatisfaction = rows.mapNotNull { row ->
            row.avgPreferenceSatisfaction?.let { value -> value to row.scheduledSeconds }
        }.takeIf { it.isNotEmpty() }?.let { list ->
            val weighted = list.sumOf { (value, weight) -> value * weight }
            val weightSum = list.sumOf { (_, weight) -> weight }
            if (weightSum > 0) weighted / weightSum else list.map { (v, _) -> v }.average()
        } ?: 0.0
        TargetPlanSummary(
            target = target,
            windowUtilization = windowUtilization,
            // Complete when every block of the target has met its own subframe count.
            complete = ScheduleScorer.isUnreachable(target, lockRunsByTarget, expectedSubframesByBlock),
            scheduledSeconds = scheduledSeconds,
            windowSeconds = totalSeconds,
            meanAirmass = avgAirmass,
            meanPreferenceSatisfaction = avgPreferenceSatisfaction
        )
    }
}
