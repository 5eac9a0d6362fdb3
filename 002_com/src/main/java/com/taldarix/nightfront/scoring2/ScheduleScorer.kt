package com.taldarix.nightfront.scoring2

import com.taldarix.nightfront.model.ImagingBlock
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.coverageFraction
import com.taldarix.nightfront.scheduler.BinInfo
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Normalized score for one updated [Schedule] under one [ImagingSession].
 *
 * Soft score is a blend of two terms:
 *  - a global time-fill fraction: allocated imaging seconds over the dark budget; and
 *  - a weighted per-target completion ratio: each target's placed imaging seconds over the
 *    smaller of its feasible window and its blocks' total, held at 1.0 for unreachable targets.
 */
class ScheduleScorer(
    private val weight: Double = 1.0,
    /**
     * Per-target seconds of eligible window time, as produced by [computeFeasibleWindows].
     * When empty, [score] returns the time-fill fraction alone.
     */
    private val feasibleWindowSec: Map<Target, Long> = emptyMap(),
    /**
     * Weight of the global time-fill fraction vs the per-target completion term in the
     * final soft score (`globalWeight * timeFrac + (1 − globalWeight) * completion`).
     */
    private val globalWeight: Double = 0.5,
    /**
     * Scales each target's [coverageFraction] into its weight in the completion term
     * (`1 + completionWeight * coverageFraction`); zero weighs every target equally.
     */
    private val completionWeight: Double = 0.0,
    /**
     * Time-fill denominator in seconds. When not positive, the schedule's net duration is used.
     */
    private val darkSeconds: Long = 0L
) {

    /** Full normalized [0, 1] score for one updated schedule. */
    fun score(schedule: Schedule, session: ImagingSession): Double {
        // Only imaging slots count towards the fill and completion terms.
        val imageCounts = schedule.slots.filter { it.isImaging }
        // Time-fill fraction against the dark budget, or the schedule's net duration if unset.
        val denominator = if (darkSeconds > 0) darkSeconds else schedule.netDurationSeconds.toLong()
        // A non-positive denominator yields 0 instead of dividing. Example: 18000 imaging seconds
        // over 28800 dark seconds gives 0.625, and any excess is capped at 1.0.
        val timeFrac = if (denominator <= 0) 0.0 else
            (imageCounts.sumOf { it.durationSeconds }.toDouble() / denominator).coerceIn(0.0, 1.0)
        // Without per-target windows the per-target term has nothing to say.
        if (feasibleWindowSec.isEmpty()) return timeFrac

        // Imaging seconds placed per target.
        val perTarget = imageCounts
            .groupBy { it.target }
            .mapValues { (_, slots) -> slots.sumOf { it.durationSeconds }.toDouble() }
        val locks = session.lockRuns.groupBy { it.target }
        // Expected subframes placed per block.
        val subsPerBlock = imageCounts.groupBy { it.block!! }
            .mapValues { (_, slots) -> slots.sumOf { it.expectedSubframes } }
        var weightedSum = 0.0
        var weightTotal = 0.0
        // Only targets keyed in feasibleWindowSec enter the completion term. Imaging on any other
        // target counts toward timeFrac alone.
        for ((target, windowSec) in feasibleWindowSec) {
            val unreachable = isUnreachable(target, locks, subsPerBlock)
            // subsPerSession is summed across the target's blocks before widening to Long.
            val blockSec = locks[target].orEmpty().sumOf { it.filterPlan.desiredIntegrationSeconds }.toLong()
            // Targets with no window or no block time are left out unless unreachable.
            if (!unreachable && (windowSec <= 0L || blockSec <= 0L)) continue
            // An unreachable target scores 1.0 even with a zero window. Example: 3600 placed
            // seconds, window 7200 and block total 5400 gives 3600 / 5400 ≈ 0.667.
            val ratio: Double = if (unreachable) {
                1.0
            } else {
                ((perTarget[target] ?: 0.0) / min(windowSec, blockSec)).coerceIn(0.0, 1.0)
            }
            // Example: completionWeight 2 and coverageFraction 0.25 give a weight of 1.5.
            val targetWeight = 1.0 + completionWeight * coverageFraction(target)
            weightedSum += targetWeight * ratio
            weightTotal += targetWeight
        }

        // Blend the global time-fill fraction against the weighted per-target completion term.
        val completion = if (weightTotal <= 0.0) 0.0 else weightedSum / weightTotal
        // Example: globalWeight 0.5, timeFrac 0.6 and completion 0.8 give 0.7. The clamp also
        // holds when globalWeight lies outside [0, 1].
        return (globalWeight * timeFrac + (1 - globalWeight) * completion).coerceIn(0.0, 1.0)
    }

    companion object {
        /**
         * A target counts as unreachable when it has blocks with positive time in [locks] and
         * every one of those blocks has met its own subframe threshold in [subsPerBlock].
         */
        fun isUnreachable(
            target: Target,
            locks: Map<Target, List<ImagingBlock>>,
            subsPerBlock: Map<ImagingBlock, Double>
        ): Boolean {
            val thisLocks = locks[target].orEmpty()
            val reserved = thisLocks.sumOf { it.filterPlan.desiredIntegrationSeconds }
            // This guard is needed because all() on an empty list is true. Without it, a target
            // with no blocks would count as unreachable.
            if (thisLocks.isEmpty() || reserved <= 0) return false
            // A multi-block target only counts when ALL of its blocks meet their threshold.
            return thisLocks.all { meetsThreshold(it.filterPlan.exposureCount, subsPerBlock[it] ?: 0.0) }
        }

        /** Whether [accumulatedSubframes], rounded to the nearest whole number, reaches [bandSubframes]. */
        fun meetsThreshold(bandSubframes: Int, accumulatedSubframes: Double): Boolean =
            accumulatedSubframes.roundToInt() >= bandSubframes

        /** Total run time of [starts] at [sessionL] seconds each, less [deductSeconds]. */
        fun availableSeconds(starts: List<BinInfo>, sessionL: Long, deductSeconds: Long): Long =
            starts.size * sessionL - deductSeconds

        /**
         * Per-target feasible window seconds: for each start holding a block of the target with
         * positive time, the full [sessionL] run when the session has no reservation plan, else
         * that run minus the seconds reservations overlap it (never below zero).
         */
        fun computeFeasibleWindows(
            session: ImagingSession,
            starts: List<BinInfo>,
            sessionL: Long
        ): Map<Target, Long> {
            val plan = session.reservationPlan
            // Example: 3 eligible starts with sessionL 3600 give 10800 seconds.
            return if (plan.isEmpty()) {
                session.targets.associateWith { t ->
                    starts.count { b -> b.validBlocks.any { it.target == t && it.filterPlan.desiredIntegrationSeconds > 0 } }.toLong() * sessionL
                }
            } else {
                session.targets.associateWith { t ->
                    starts.sumOf { b ->
                        val eligible = b.validBlocks.any { it.target == t && it.filterPlan.desiredIntegrationSeconds > 0 }
                        // A start without a block of this target adds nothing. A reservation
                        // overlapping 4000 seconds of a 3600-second run adds 0, never a negative
                        // amount.
                        if (!eligible) 0L
                        else (sessionL - plan.overlapSeconds(b.epochSec, b.epochSec + sessionL)).coerceAtLeast(0L)
                    }
                }
            }
        }
    }
}
