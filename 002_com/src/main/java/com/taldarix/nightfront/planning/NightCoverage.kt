package com.taldarix.nightfront.planning

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.planning.generation.NameOrdering
import com.taldarix.nightfront.scheduler.FeasibilityGrid
import com.taldarix.nightfront.scheduler.ScheduleDecoder
import com.taldarix.nightfront.scheduler.TimeGrid
import java.time.LocalDate
import kotlin.ranges.LongRange
import com.taldarix.nightfront.scheduler.adjustForTarget

/**
 * Coverage derived from a session and its feasibility masks: per-filter and per-target usability,
 * per-night masks, ranks and transition costs. Masks are positional over the session's targets and
 * usable nights; [cachedNights] caps the nights evaluated, and derateValues holds one value per night.
 */
class NightCoverage(
    session: RecommenderContext,
    masks: FeasibilityGrid,
    derateValues: DoubleArray,
    cachedNights: Int = Int.MAX_VALUE
) {
    val session: RecommenderContext = session
    private val masks: FeasibilityGrid = masks
    val targets: List<Target> = session.session.targets
    val targetCount: Int = targets.size
    val gridStep: Long = masks.binSec

    init {
        // A different step would make bin indices mean different times than the session's grid.
        require(gridStep == ScheduleDecoder.getStepSize(session.session)) {
            "masks are on a ${gridStep}s grid, the session's is " +
                    "${ScheduleDecoder.getStepSize(session.session)}s"
        }
        require(masks.nights.size == session.usableNights.size) {
            "one mask night per usable night"
        }
        // Every usable night needs a dark range; a null one throws here through the non-null
        // assertion.
        masks.nights.forEachIndexed { index, mask ->
            require(mask.startEpochSec == session.usableNights[index].darkRange!!.first) {
                "night $index starts off the session's grid"
            }
        }
        // Target masks pair with session targets by position, so the counts must match.
        require(masks.targets.size == targetCount) { "one target mask per session target" }
        // Masks are matched to the session's targets by identity, position by position.
        masks.targets.forEachIndexed { index, mask ->
            require(mask.target === targets[index]) {
                "masks are positional over session.targets"
            }
        }
        // Checked against all mask nights before truncating to nightLimit.
        require(derateValues.size == masks.nights.size) { "one derate per usable night" }
        require(cachedNights >= 0) { "a night limit is never negative" }
    }

    /**
     * Caps evaluation at cachedNights: with 5 mask nights, a cap of 3 keeps 3, and the default
     * keeps all 5.
     */
    val nightLimit: Int = minOf(cachedNights, masks.nights.size)
    val usedNights: List<TimeGrid> = masks.nights.take(nightLimit)
    /**
     * nightLimit never exceeds the array size, so this only truncates and never pads.
     */
    val derates: DoubleArray = derateValues.copyOf(nightLimit)
    val dates: List<LocalDate> = session.usableNights.take(nightLimit).map { it.date }
    val darkRanges: List<LongRange> = session.usableNights.take(nightLimit).map { it.darkRange!! }
    val lastStarts: LongArray = LongArray(nightLimit) { darkRanges[it].last }
    val nightCounts: IntArray = IntArray(nightLimit) { usedNights[it].binCount }

    /**
     * Every session target must have a role, or construction throws.
     */
    val targetRoles: Array<TargetRole> =
        Array(targetCount) { session.roleOf(targets[it])!! }

    /** Per filter: weight over total, 0.0 when the total is zero. */
    val filterYields: Array<DoubleArray> = Array(targetCount) { index ->
        val filters = targets[index].filters
        DoubleArray(filters.size) {
            val filter = filters[it]
            // Weight 3 of total 4 gives 0.75; a zero total yields 0.0, so that filter is never
            // usable. The weight is the integration still to take, the total the whole of it.
            if (filter.desiredIntegrationSeconds > 0) remainingSeconds(filter).toDouble() / filter.desiredIntegrationSeconds else 0.0
        }
    }

    /** Per-filter totals. */
    val filterCosts: Array<IntArray> = Array(targetCount) { index ->
        val filters = targets[index].filters
        IntArray(filters.size) { filters[it].desiredIntegrationSeconds }
    }

    /** Filters switched off in the masks; such a filter is never usable. */
    private val filterBlocked: Array<BooleanArray> = Array(targetCount) { index ->
        val filters = masks.targets[index].filters
        BooleanArray(filters.size) { filters[it].switchedOff }
    }

    val filterUsable: Array<BooleanArray> = Array(targetCount) { index ->
        BooleanArray(filterYields[index].size) {
            // The yield must be strictly over half: weight 1 of total 2 gives 0.5, which is not
            // usable.
            filterYields[index][it] > 0.5 && !filterBlocked[index][it]
        }
    }

    /** A target with no usable filter left is dead. */
    val targetUsable: BooleanArray = BooleanArray(targetCount) { index ->
        filterUsable[index].any { it }
    }

    /**
     * Targets without a usable filter only because filters with enough yield are switched off.
     */
    val targetFullyMasked: BooleanArray = BooleanArray(targetCount) { index ->
        !targetUsable[index] && filterYields[index].indices.any {
            filterYields[index][it] > 0.5 && filterBlocked[index][it]
        }
    }

    /** Per-filter feasible start masks, one per night. */
    val planMasks: Array<Array<List<BooleanArray>>> = Array(targetCount) { index ->
        val filters = masks.targets[index].filters
        Array(filters.size) { filters[it].feasible }
    }

    /** Altitude masks, combined with the visibility masks unless those are all true. */
    val targetMasks: Array<List<BooleanArray>> = Array(targetCount) { index ->
        val mask = masks.targets[index]
        // With no visibility masks, all() is true and the altitude masks are used as they are.
        val alwaysVisible = mask.visibilityMasks
            .all { visible -> visible.all { it } }
        if (alwaysVisible) {
            mask.altitudeMasks
        } else {
            mask.altitudeMasks.mapIndexed { night, altitude ->
                BooleanArray(altitude.size) {
                    altitude[it] && mask.visibilityMasks[night][it]
                }
            }
        }
    }

    /** Union of the usable filters' feasible masks, per night. */
    val nightMasks: Array<List<BooleanArray>> = Array(targetCount) { ti ->
        List(nightLimit) { ni ->
            val union = BooleanArray(nightCounts[ni])
            // Unusable filters add nothing, so a dead target's night masks are all false.
            for (fi in filterUsable[ti].indices) {
                if (filterUsable[ti][fi]) {
                    val feasible = planMasks[ti][fi][ni]
                    for (start in union.indices) {
                        if (feasible[start]) union[start] = true
                    }
                }
            }
            union
        }
    }

    /** Union of the usable filters' moon masks, per night. */
    val sharedMasks: Array<List<BooleanArray>> = Array(targetCount) { ti ->
        val filters = masks.targets[ti].filters
        List(nightLimit) { ni ->
            val union = BooleanArray(nightCounts[ni])
            for (fi in filterUsable[ti].indices) {
                if (filterUsable[ti][fi]) {
                    val moonOk = filters[fi].moonOk[ni]
                    for (start in union.indices) {
                        if (moonOk[start]) union[start] = true
                    }
                }
            }
            union
        }
    }

    /**
     * Per start bin: the seconds of the bin that overlap the session's schedule, 0.0 when the
     * schedule is empty.
     */
    val visibility: List<DoubleArray> = run {
        val walls = session.session.reservationPlan
        // With an empty schedule every bin is 0.0, so no bin with a positive step counts as fully
        // dark.
        List(nightLimit) { ni -> DoubleArray(nightCounts[ni]) { s ->
            if (walls.isEmpty()) 0.0
            else walls.overlapSeconds(
                usedNights[ni].binTimeAt(s),
                usedNights[ni].binTimeAt(s) + gridStep,
            ).toDouble()
        } }
    }

    /**
     * Dead covering targets are left out so they cannot widen combinedMasks.
     */
    val coveringTargets: IntArray = (0 until targetCount).filter {
        targetRoles[it] == TargetRole.COVERING && targetUsable[it]
    }.toIntArray()

    /** Union of the covering targets' night masks. */
    val combinedMasks: List<BooleanArray> = List(nightLimit) { ni ->
        val union = BooleanArray(nightCounts[ni])
        for (ti in coveringTargets) {
            val mask = nightMasks[ti][ni]
            for (start in union.indices) {
                if (mask[start]) union[start] = true
            }
        }
        union
    }

    val hasOverrides: Boolean = session.session.targetPriorityOrder.isNotEmpty()

    /**
     * Dense ranks of the targets under the override ordering; targets that compare equal share a rank.
     */
    val ranks: IntArray = run {
        val ordering = NameOrdering.orderByNames(session.session.targetPriorityOrder)
        // The sort is stable, so targets that compare equal keep their index order.
        val order = (0 until targetCount).sortedWith { a, b -> ordering.compare(targets[a], targets[b]) }
        val r = IntArray(targetCount)
        var rank = 0
        // Dense ranking: orderings A < B = C < D give ranks 0, 1, 1, 2.
        order.forEachIndexed { i, ti ->
            if (i > 0 && ordering.compare(targets[order[i - 1]], targets[ti]) != 0) rank++
            r[ti] = rank
        }
        r
    }

    private val criteria: OptimizationCriteria = session.session.criteria
    /**
     * Values are seconds, not minutes: 1.5 gives 90, and toLong drops any fractional second.
     */
    val minMinutes: Long = (criteria.slewCenterRotateMinutes * 60).toLong()
    /**
     * Zero whenever autofocus after slew is off.
     */
    val maxMinutes: Long = if (criteria.autofocusAfterSlew) (criteria.autofocusMinutes * 60).toLong() else 0L

    /** True when the bin's full step overlaps the schedule. */
    fun isFullyDark(nightIndex: Int, startBin: Int): Boolean =
        visibility[nightIndex][startBin] >= gridStep - 1e-9

    fun transitionMinutes(fromTarget: Int, toTarget: Int): Long =
        adjustForTarget(minMinutes, targets[fromTarget], targets[toTarget])

    /**
     * Only usable filters count; a dead target gives 0.0.
     */
    fun selectedWeight(targetIndex: Int): Double =
        (0 until filterUsable[targetIndex].size)
            .filter { filterUsable[targetIndex][it] }
            .sumOf { remainingSeconds(targets[targetIndex].filters[it]).toDouble() }

    /**
     * Counts feasible bins over the evaluated nights times the step: 10 bins on a 60 s grid give
     * 600.0.
     */
    fun coveredMinutes(targetIndex: Int): Double =
        (nightMasks[targetIndex].sumOf { mask -> mask.count { it }.toLong() } * gridStep).toDouble()

    /** The integration [filter] still needs: its desired seconds less the accepted frames' seconds, never below zero. */
    private fun remainingSeconds(filter: FilterPlan): Int =
        (filter.desiredIntegrationSeconds - filter.acceptedSubframes * filter.exposureSeconds).coerceAtLeast(0)
}
