/*
 * Grows a plan greedily. Each round re-allocates every open group together with the targets
 * already picked, ranks the results by weighted gap gain, and commits the best one. It stops at
 * the pick limit, when no groups remain, or when the best gain is a minute or less. The Evaluator
 * supplies both the allocations and the sky-state grid, and the RatioTable weights each night.
 * After the loop, one final allocation with recipients is made from all picked targets, and every
 * output is read from it and from each group's Trial share. Group indices from candidateGroups key
 * the excluded list, trials, ties and plans.
 */
package com.taldarix.nightfront.planning

import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.resolveZoneId
import java.time.Instant
import java.time.LocalTime
import kotlin.math.abs
import kotlin.math.sin

/**
 * Picks the candidate groups (a mosaic's panels together, or a single target) that fill the
 * covering targets' gaps best, one at a time, up to [maxPicks], on the [active] nights; [coverage]
 * spans the whole horizon and [ratios] weighs each night by how well a target stands then.
 */
internal class ScheduleBuilder(
    private val active: NightCoverage,
    private val coverage: NightCoverage,
    private val maxPicks: Int,
    private val ratios: RatioTable,
) {
    /**
     * Built over the active nights only; its result is the empty-plan baseline for the first
     * round, and its grid supplies the per-bin sky states used by the outputs.
     */
    private val evaluator = Evaluator(active, reserve = false)
    private val criteria = active.session.session.criteria
    /**
     * Zone of the session's site, used by localTime so every reported clock time is site-local.
     */
    private val zone = resolveZoneId(active.session.session.location)
    private val latitude = active.session.session.location.latitude

    /** One evaluated candidate group: its gain over the plan before it and its per-bin share. */
    private class Trial(val group: Int, val gain: Fill, val allocation: AllocationResult, val share: List<DoubleArray>)

    fun build(): ObservingProgram {
        val groups = candidateGroups()
        /**
         * Requested integration per group, the sum of its members' selected weights; the ranking
         * uses it as a tie-breaker.
         */
        val totals = DoubleArray(groups.size) { g -> groups[g].targets.sumOf { active.selectedWeight(it) } }
        val order = ItemOrder(groups, totals)
        val excluded = ArrayList<ExcludedTargets>()
        val open = ArrayList<Int>()
        /**
         * Groups with a skip reason never enter the loop and are reported only as excluded.
         */
        groups.forEachIndexed { g, group ->
            val reason = skipReasonOf(group)
            if (reason == null) open += g
            else excluded += ExcludedTargets(group.targets.map { coverage.targets[it] }, group.name, reason)
        }
        var picked = IntArray(0)
        /**
         * The allocation of the targets picked so far; each trial's gain is measured against it.
         */
        var current = evaluator.result
        val picks = ArrayList<Trial>()
        val ties = HashMap<Int, TieWin>()
        /**
         * Keeps each group's most recent trial, so unpicked groups can still be reported with the
         * gain from the last round that evaluated them.
         */
        val lastTrials = HashMap<Int, Trial>()
        while (picks.size < maxPicks && open.isNotEmpty()) {
            // Each round re-runs the allocation for every open group, because a group's gain
            // depends on what was picked before it.
            val trials = open.map { g -> trialOf(g, groups[g], picked, current) }
            trials.forEach { lastTrials[it.group] = it }
            val gains = trials.associate { it.group to it.gain }
            // Order: larger gap seconds first, then lower rank, then larger total integration,
            // then group name, then group index. For example, two groups both filling 1800 gap
            // seconds with ranks 2 and 1 put the rank-1 group first.
            val byGain = ItemOrder.ThenByIndex<Int>(ItemOrder.ThenByGroupName<Int>(
                ItemOrder.ThenByRatio<Int>(ItemOrder.ByValueFunction<Int> { -rankOf(groups[this]) }.let { priority ->
                    Comparator<Int> { a, b -> ItemOrder.ByScoreFunction<Int> { gains.getValue(this) }.compare(a, b)
                        .takeIf { it != 0 } ?: priority.compare(a, b) }
                }, order), order))
            val ranked = trials.map { it.group }.sortedWith(byGain)
            // The break test uses the full gain (totalSec), while the ranking above looks only at
            // gapSec.
            val best = trials.first { it.group == ranked.first() }
            // Nothing left worth a minute of the night.
            if (best.gain.totalSec <= 60.0) break
            // Records what separated the leader from the runner-up, keyed by the winner.
            if (ranked.size > 1) tieOf(ranked[0], ranked[1], gains, groups, totals)?.let { ties[ranked[0]] = it }
            picks += best
            open.remove(best.group)
            picked += groups[best.group].targets
            current = best.allocation
        }
        val grid = evaluator.grid
        /**
         * One last allocation from every picked target, with recipients, so each bin can tell
         * which targets it served.
         */
        val final = NightAllocator.allocate(active, evaluator.mergeSlots(picked), withRecipients = true)
        val nights = List(active.nightLimit) { g -> nightScheduleOf(g, grid, final) }
        val plans = picks.mapIndexed { row, trial -> planOf(row, trial, groups[trial.group], ties[trial.group], final) }
        val windows = picks.mapIndexed { row, trial -> windowOf(row, trial) }
        /**
         * Covers only groups that were trialed at least once; an unpicked group gets row -1 and a
         * plan built without a tie.
         */
        val requests = groups.indices.filter { it in lastTrials }.map { g ->
            val row = picks.indexOfFirst { it.group == g }
            val trial = lastTrials.getValue(g)
            val plan = if (row >= 0) plans[row] else planOf(-1, trial, groups[g], null, final)
            PlanRequest(plan, row >= 0, trial.gain, row, !active.session.forecastFlag, ties[g],
                Fill(0.0, groups[g].targets.sumOf { active.selectedWeight(it) }))
        }
        val scored = picks.flatMap { trial -> groups[trial.group].targets.map { t -> scoredOf(t, final) } }
        /**
         * Unallocated seconds over all active bins; gapLeft below keeps only bins the grid marks
         * active, and constraints splits free time into those two parts.
         */
        val free = (0 until active.nightLimit).sumOf { g -> (0 until active.nightCounts[g]).sumOf { i -> final.freeSecondsAt(g, i) } }
        val gapLeft = (0 until active.nightLimit).sumOf { g ->
            (0 until active.nightCounts[g]).sumOf { i -> if (grid.isActive(g, i)) final.freeSecondsAt(g, i) else 0.0 }
        }
        val candidates = coverage.session.candidateTargets
        /**
         * minWindow and maxWindow are the fewest and most bins on any night, or 0 when there are
         * no nights. extraCount counts groups still open whose latest trial beat one minute.
         */
        return ObservingProgram(
            sessionKey = active.session.session.nightDate.toEpochDay(),
            nights = nights,
            dates = active.dates,
            scores = active.derates.toList(),
            frames = windows.flatMap { it.entries },
            sequences = windows,
            windows = plans,
            visibilities = requests,
            setupSec = setupSeconds(final),
            exposureSec = (0 until active.nightLimit).sumOf { g -> (0 until active.nightCounts[g]).sumOf { i -> final.allocatedAt(g, i) } },
            constraints = Fill(gapLeft, free - gapLeft),
            moonPhases = excluded,
            stages = candidates.map { stageOf(it) },
            objects = candidates,
            plans = scored,
            darkOnly = criteria.twilightType == TwilightType.ASTRONOMICAL,
            weatherOk = active.session.forecastFlag,
            airmassLimit = 1.0 / sin(Math.toRadians(criteria.minAltitudeDeg)),
            minWindow = active.nightCounts.minOrNull() ?: 0,
            maxWindow = active.nightCounts.maxOrNull() ?: 0,
            notes = active.session.warnings,
            extraCount = open.count { g -> lastTrials[g]?.gain?.let { it.totalSec > 60.0 } == true },
        )
    }

    /** The candidate targets, a mosaic's panels held together under its name. */
    private fun candidateGroups(): List<MosaicGroup> {
        // Keeps only CANDIDATE targets, by index into the active coverage.
        val candidates = (0 until active.targetCount).filter { active.targetRoles[it] == TargetRole.CANDIDATE }
        // Targets without a mosaic id get the key "#index", so each one forms its own group.
        // groupBy keeps first-appearance order, which fixes the group indices.
        return candidates.groupBy { active.targets[it].mosaicId ?: "#$it" }.values.map { members ->
            val first = active.targets[members.first()]
            // The group takes its name from the first member's mosaic name, or else from that
            // member's display name.
            MosaicGroup(members.toIntArray(), first.mosaicId, first.mosaicName ?: first.displayName)
        }
    }

    /** Why a group cannot be recommended at all, or null when it can. */
    private fun skipReasonOf(group: MosaicGroup): SkipReason? = when {
        // When no member is usable, the group counts as moon-blocked if any member is fully
        // masked, and as having no candidates otherwise.
        group.targets.none { coverage.targetUsable[it] } ->
            if (group.targets.any { coverage.targetFullyMasked[it] }) SkipReason.MOON_BLOCKED else SkipReason.NO_CANDIDATES
        // Usable members that are never covered for a positive number of minutes leave the group
        // with nothing up.
        group.targets.all { coverage.coveredMinutes(it) <= 0.0 } -> SkipReason.NOTHING_UP
        else -> null
    }

    /**
     * A group ranks as its best-ranked (lowest) member.
     */
    private fun rankOf(group: MosaicGroup): Int = group.targets.minOf { active.ranks[it] }

    private fun trialOf(g: Int, group: MosaicGroup, picked: IntArray, current: AllocationResult): Trial {
        // Allocates the picked targets plus this group's members in one run, so the group competes
        // with earlier picks for the same bins.
        val allocation = evaluator.withSlots(picked + group.targets)
        // Each night counts as much as the group's first target stands then against its best night.
        val weights = DoubleArray(active.nightLimit) { ratios.ratioAt(group.targets.first(), it) }
        // Weights night n by ratioAt(first target, n). For example, a ratio of 0.4 makes that
        // night's extra seconds count 40 percent.
        val gain = evaluator.weightedDifference(allocation, current, weights)
        // Per-bin seconds the group adds over the current plan, with losses clamped to zero. For
        // example, 300 against 120 gives 180, while 100 against 120 gives 0.
        val share = List(active.nightLimit) { n ->
            DoubleArray(active.nightCounts[n]) { i -> (allocation.allocatedAt(n, i) - current.allocatedAt(n, i)).coerceAtLeast(0.0) }
        }
        return Trial(g, Fill(gain.gapSec, gain.underloadedSec), allocation, share)
    }

    /** What settled the order of the two leading groups, when it was not the gap they fill. */
    private fun tieOf(first: Int, second: Int, gains: Map<Int, Fill>, groups: List<MosaicGroup>, totals: DoubleArray): TieWin? {
        // A tie exists only when the gap seconds are equal, matching the first key of the ranking.
        if (gains.getValue(first).gapSec != gains.getValue(second).gapSec) return null
        // The checks follow the comparator's order after gap: priority, then total integration,
        // then name.
        val decidedBy = when {
            rankOf(groups[first]) != rankOf(groups[second]) -> TieBreaker.PRIORITY
            totals[first] != totals[second] -> TieBreaker.INTEGRATION
            else -> TieBreaker.NAME
        }
        return TieWin(second, decidedBy)
    }

    /**
     * Reads every bin of night g from the grid and the final allocation into parallel arrays.
     */
    private fun nightScheduleOf(g: Int, grid: SkyStateGrid, final: AllocationResult): NightSchedule {
        val bins = active.nightCounts[g]
        return NightSchedule(
            g, active.dates[g], active.darkRanges[g], active.gridStep, active.usedNights[g].binTimeAt(0),
            Array(bins) { grid.stateAt(g, it) },
            DoubleArray(bins) { final.freeSecondsAt(g, it) },
            BooleanArray(bins) { final.isGateClosed(g, it) },
            DoubleArray(bins) { final.allocatedAt(g, it) },
        )
    }

    private fun planOf(row: Int, trial: Trial, group: MosaicGroup, tie: TieWin?, final: AllocationResult): ObservationPlan {
        val targets = group.targets.map { active.targets[it] }
        val byState = HashMap<Visibility, Double>()
        val served = ArrayList<Int>()
        var first = Long.MAX_VALUE
        var last = Long.MIN_VALUE
        // Walks only the bins this group's trial added. It sums seconds per sky state, lists the
        // served nights in ascending order, and tracks the earliest bin start and the latest bin
        // end.
        for (n in 0 until active.nightLimit) for (i in 0 until active.nightCounts[n]) {
            val seconds = trial.share[n][i]
            if (seconds <= 1e-9) continue
            evaluator.grid.stateAt(n, i)?.let { byState[it] = (byState[it] ?: 0.0) + seconds }
            if (n !in served) served += n
            val start = active.usedNights[n].binTimeAt(i)
            first = minOf(first, start)
            last = maxOf(last, start + active.gridStep)
        }
        // Completion needs every member's finish night to be non-negative; the group's finish date
        // is its latest member's finish night.
        val finished = group.targets.maxOf { final.finishNightOf(it) }
        val done = group.targets.all { final.finishNightOf(it) >= 0 }
        val status = when {
            done -> NightStatus.Scheduled(active.dates[finished])
            served.isEmpty() -> NightStatus.NotFinished
            else -> NightStatus.Partial(percentDone(group, final), active.dates[served.last()])
        }
        val lead = group.targets.first()
        // Standing is the first night's ratio in whole percent (for example, 0.73 gives 73), plus
        // whether the sampled peak still lies after the first date.
        val standing = if (ratios.hasRatio(lead) && active.nightLimit > 0) {
            val peak = ratios.peakDateAt(lead)
            PeakStanding((ratios.ratioAt(lead, 0) * 100).toInt(), peak != null && peak.isAfter(active.dates[0]))
        } else null
        // A mosaic name appears only for mosaic groups. Horizon holds the requested seconds the
        // trial gain did not cover, and a score appears only for picked rows.
        return ObservationPlan(
            index = row,
            observations = targets,
            name = group.mosaicId?.let { group.name },
            title = group.name,
            site = trial.gain,
            horizon = Fill(0.0, group.targets.sumOf { active.selectedWeight(it) } - trial.gain.totalSec),
            priority = if (active.hasOverrides) rankOf(group) else null,
            minAltitude = criteria.minAltitudeDeg,
            circumpolar = group.targets.all { t -> (0 until active.nightLimit).all { n -> active.targetMasks[t][n].all { it } } },
            dates = served.map { active.dates[it] },
            startTime = first.takeIf { it != Long.MAX_VALUE }?.let { localTime(it) },
            endTime = last.takeIf { it != Long.MIN_VALUE }?.let { localTime(it) },
            coverage = byState,
            score = trial.gain.gapSec.takeIf { row >= 0 },
            requestedDuration = group.targets.sumOf { active.selectedWeight(it) },
            shortfall = !done,
            matrix = trial.share,
            settings = if (tie != null && !done && served.isNotEmpty()) NightStatus.InProgress(percentDone(group, final), active.dates[served.last()]) else status,
            schedule = standing,
            bestAirmass = targets.map { 90.0 - abs(latitude - it.dso.decDeg) }.filter { it > 0.0 }.maxOrNull()?.let { 1.0 / sin(Math.toRadians(it)) },
        )
    }

    /** How much of the group's usable integration the final plan completes, in whole percent. */
    private fun percentDone(group: MosaicGroup, final: AllocationResult): Int {
        var start = 0.0
        var left = 0.0
        // Sums only usable filters. For example, 3600 s of yield with 900 s remaining gives 75
        // percent.
        for (t in group.targets) for (f in active.filterYields[t].indices) if (active.filterUsable[t][f]) {
            start += active.filterYields[t][f]
            left += final.remainingAt(t, f)
        }
        // With no usable yield the result is 0, and the percentage is clamped to 0..100.
        return if (start <= 0.0) 0 else (100.0 * (1.0 - left / start)).toInt().coerceIn(0, 100)
    }

    private fun windowOf(row: Int, trial: Trial): ObservingWindow {
        val frames = ArrayList<Frame>()
        val spans = ArrayList<Span>()
        val segments = ArrayList<NightSeconds>()
        for (n in 0 until active.nightLimit) {
            val night = active.usedNights[n]
            // The dark length is at least one second, so the span fractions below never divide by
            // zero.
            val length = (active.darkRanges[n].last - active.darkRanges[n].first).coerceAtLeast(1L).toDouble()
            var i = 0
            // Merges consecutive bins that have a share into one frame, from the first bin's start
            // to the last bin's start plus gridStep.
            while (i < active.nightCounts[n]) {
                if (trial.share[n][i] <= 1e-9) { i++; continue }
                var j = i
                while (j + 1 < active.nightCounts[n] && trial.share[n][j + 1] > 1e-9) j++
                val start = night.binTimeAt(i)
                val end = night.binTimeAt(j) + active.gridStep
                frames += Frame(active.dates[n], start, end)
                // Places a run as fractions of the dark range. For example, a run from 9000 to
                // 18000 s in a 0..36000 s range gives 0.25..0.5.
                spans += Span((start - active.darkRanges[n].first) / length, (end - active.darkRanges[n].first) / length)
                i = j + 1
            }
            val seconds = trial.share[n].sum()
            if (seconds > 1e-9) segments += NightSeconds(active.dates[n], seconds)
        }
        // The kind of gap the window fills most.
        val dominant = (0 until active.nightLimit).flatMap { n -> (0 until active.nightCounts[n]).filter { trial.share[n][it] > 1e-9 }
            .mapNotNull { evaluator.grid.stateAt(n, it) } }.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
        // A window is STRUCTURAL when gap seconds at least match underloaded ones. Rise and set
        // fall back to midnight, and weather to TOO_LITTLE_TIME, when the window has no frames.
        return ObservingWindow(
            id = row,
            start = if (trial.gain.gapSec >= trial.gain.underloadedSec) FillKind.STRUCTURAL else FillKind.UNDERLOADED,
            end = dominant,
            entries = frames,
            duration = trial.gain.totalSec,
            conditions = if (spans.isEmpty()) NightPhase.DURING_THE_NIGHT else NightPhase.classify(spans),
            rise = frames.firstOrNull()?.let { localTime(it.startSec) } ?: LocalTime.MIDNIGHT,
            set = frames.lastOrNull()?.let { localTime(it.endSec) } ?: LocalTime.MIDNIGHT,
            minAltitude = criteria.minAltitudeDeg,
            maxAltitude = 90.0,
            segments = segments,
            moon = trial.gain,
            weather = if (frames.isEmpty()) NightFailure.TOO_LITTLE_TIME else null,
        )
    }

    private fun scoredOf(t: Int, final: AllocationResult): ScoredTarget {
        // A target's seconds on a night are the number of bins listing it as a recipient, times
        // gridStep; nights where it gets none are dropped.
        val entries = (0 until active.nightLimit).mapNotNull { n ->
            val recipients = (0 until active.nightCounts[n]).count { i -> final.recipientsAt(n, i)?.contains(t) == true }
            if (recipients == 0) null else Allocation(active.dates[n], recipients * active.gridStep.toDouble())
        }
        return ScoredTarget(active.targets[t], active.selectedWeight(t), entries)
    }

    /** The slews the final plan makes: each night's first served bin and every change of targets. */
    private fun setupSeconds(final: AllocationResult): Double {
        var moves = 0
        for (n in 0 until active.nightLimit) {
            var last: IntArray? = null
            for (i in 0 until active.nightCounts[n]) {
                // Unserved bins are skipped without resetting last, so the same target set
                // resuming after a gap counts no new move.
                val served = final.recipientsAt(n, i) ?: continue
                if (last == null || !served.contentEquals(last)) moves++
                last = served
            }
        }
        // Each move costs active.minMinutes.
        return moves * active.minMinutes.toDouble()
    }

    /** A candidate's suggested window: the run of nights around its best one where it stands at half its peak or better. */
    private fun stageOf(target: Target): TargetWindow {
        // Finds the target by identity. When it is not found, the ratio is 0 and both dates are
        // null.
        val index = coverage.targets.indexOfFirst { it === target }
        val ratio = if (index >= 0 && coverage.nightLimit > 0) ratios.ratioAt(index, 0) else 0.0
        // Start and end are the first and last nights at or above 0.5; nights between them may
        // fall below it.
        val good = (0 until coverage.nightLimit).filter { index >= 0 && ratios.ratioAt(index, it) >= 0.5 }
        return TargetWindow(target, ratio, 0.5, good.firstOrNull()?.let { coverage.dates[it] }, good.lastOrNull()?.let { coverage.dates[it] })
    }

    private fun localTime(epochSec: Long): LocalTime = Instant.ofEpochSecond(epochSec).atZone(zone).toLocalTime()

    /** Comparators over group indices. */
    private class ItemOrder(private val items: List<MosaicGroup>, val totals: DoubleArray) {

        // Sorts descending by the function's value. The ranking passes minus the rank, so lower
        // ranks come first.
        internal class ByValueFunction<T>(private val function: Int.() -> Comparable<*>?) :
            Comparator<Int> {
            override fun compare(o1: Int, o2: Int): Int = compareValues(o2.function(), o1.function())
        }

        internal class ByScoreFunction<T>(private val function: Int.() -> Fill) :
            Comparator<Int> {
            /**
             * Sorts descending by gap seconds only.
             */
            override fun compare(o1: Int, o2: Int): Int =
                compareValues(o2.function().gapSec, o1.function().gapSec)
        }

        internal class ThenByIndex<T>(private val comparator: Comparator<Int>) : Comparator<Int> {
            override fun compare(o1: Int, o2: Int): Int {
                var result = comparator.compare(o1, o2)
                // The final key is ascending group index, which makes the order total.
                if (result == 0) result = compareValues(o1, o2)
                return result
            }
        }

        internal class ThenByGroupName<T>(
            private val comparator: Comparator<Int>,
            private val order: ItemOrder,
        ) : Comparator<Int> {
            override fun compare(o1: Int, o2: Int): Int {
                var result = comparator.compare(o1, o2)
                if (result == 0) result = compareValues(order.items[o1].name, order.items[o2].name)
                return result
            }
        }

        internal class ThenByRatio<T>(
            private val comparator: Comparator<Int>,
            private val order: ItemOrder,
        ) : Comparator<Int> {
            override fun compare(o1: Int, o2: Int): Int {
                var result = comparator.compare(o1, o2)
                // Sorts descending by total requested integration, not by a ratio.
                if (result == 0) result = compareValues(order.totals[o2], order.totals[o1])
                return result
            }
        }
    }
}
