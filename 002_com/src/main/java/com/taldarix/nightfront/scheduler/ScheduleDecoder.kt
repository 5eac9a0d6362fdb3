package com.taldarix.nightfront.scheduler

import com.taldarix.genetic.Individual
import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.astro.MoonIllumination
import com.taldarix.nightfront.astro.MoonPosition
import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.forecast.nearestSlot
import com.taldarix.nightfront.forecast.overrideCloudCover
import com.taldarix.nightfront.forecast.overrideTransparency
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.MoonAvoidanceProfile
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.applyCriteria
import com.taldarix.nightfront.planning.generation.PlanScoring
import kotlin.math.max

/**
 * Translates one genome into a concrete schedule. The genome holds one selection locus per bin, optionally
 * followed by one dwell locus per bin; the placement itself is run by [PlacementSearch] with a
 * [WeightedTargetPicker] built from those loci.
 */
class ScheduleDecoder(
    private val bins: List<BinInfo>,
    private val dwellScale: Double,
) {
    private val binCounts: Map<Int, Int> =
        bins.groupingBy { it.nightIdx }.eachCount()

    /**
     * Nights whose full-dark span is not positive are dropped, so their budget falls back to bin
     * count times step. Every bin of a night carries the same span, so which bin associate keeps
     * does not matter.
     */
    private val durations: Map<Int, Long> =
        bins.associate { it.nightIdx to it.nightFullDarkSec }.filterValues { it > 0L }

    fun decodeGenome(genome: Individual, session: ImagingSession): Schedule {

        // The genome carries exactly `bins.size` loci (selection only) or `2 * bins.size` loci
        // (selection followed by dwell); any other length is rejected.
        val seq = genome.genotype()!!
        val nLoci = seq.length()
        // With zero bins, only an empty genome passes, and it decodes to an empty schedule.
        require(nLoci == bins.size || nLoci == 2 * bins.size) {
            "genome has $nLoci loci; this decoder's ${bins.size} bins admit only " +
                "${bins.size} (selection only) or ${2 * bins.size} (selection + dwell)"
        }
        val genes = (0 until nLoci).map { seq.geneAt(it) }

        return decodeGenes(genes, session)
    }

    fun decodeGenes(
        genes: List<Double>,
        session: ImagingSession,
    ): Schedule {
        // decodeGenes does not check the length. Any length other than 2 * bins.size is read as
        // selection only, with genomeLen equal to the gene count.
        if (genes.isEmpty()) return Schedule(emptyList())

        // A genome of `bins.size` loci is a selection-only genome; one of `2 * bins.size` loci carries
        // the per-bin dwell genes as a second block.
        val withDwell = genes.size == 2 * bins.size
        val selectionGenes = if (withDwell) genes.subList(0, bins.size) else genes
        val dwellGenes = if (withDwell) genes.subList(bins.size, genes.size) else null

        // genomeLen counts bins, not loci: a selection + dwell genome still has bins.size offsets.
        val genomeLen = if (withDwell) bins.size else genes.size

        // With dwell genes, each night's dwell budget is the larger of its full dark span and its
        // bin count times the bin step.
        val binDurations =
            if (withDwell) {
                val step = getStepSize(session)
                // Per-night dwell budget. A night of 40 bins with a 300 s step and 28800 s of full
                // dark gets 28800. A night missing from durations gets 40 * 300 = 12000.
                binCounts.mapValues { (nightIdx, n) ->
                    max(durations[nightIdx] ?: 0L, n * step)
                }
            } else {
                emptyMap()
            }

        return PlacementSearch.search(session, bins, genomeLen) { scheduler ->
            WeightedTargetPicker(
                plan = scheduler,
                targets = session.targets,
                weights = selectionGenes,
                dwellWeights = dwellGenes,
                dwellByBin = binDurations,
                dwellScale = dwellScale,
                horizonHours = session.criteria.mosaicPanelHandoffHours,
            )
        }
    }

    /**
     * The genome-weighted candidate picker, searched by [PlacementSearch]. Selection genes pick a target
     * among the available ones (rotated into group order when groups are in use); dwell genes set how long
     * the picked target stays pinned. Once a pinned, grouped target has used its swap threshold, a better
     * peer of its group may replace it.
     */
    private class WeightedTargetPicker(
        private val plan: SequenceScheduler,
        targets: List<Target>,
        private val weights: List<Double>,
        private val dwellWeights: List<Double>?,
        private val dwellByBin: Map<Int, Long>,
        private val dwellScale: Double,
        private val horizonHours: Double,
    ) : PlanBuilder {
        private val pinned = plan.balancedTargets()
        private val useGroups = plan.indexer.hasDuplicateIndices
        private val comparator = PlanScoring.comparatorFor(plan, targets)
        private val groupIndexOf: (Target) -> Int = plan.indexer::indexOf

        // Pinned targets, grouped by their group index.
        private val groups by lazy(LazyThreadSafetyMode.NONE) {
            // Only pinned targets are grouped, so targets that are not pinned never act as swap
            // peers. Lazy NONE assumes the picker runs on one thread.
            targets.filter { it in pinned }.groupBy(groupIndexOf)
        }
        private var orderedTargets: List<Target> = emptyList()
        private var lastPicked: Target? = null
        private var pinUntil: Long = 0L
        /**
         * MAX_VALUE means a target that is not grouped is never swapped before its pin runs out.
         */
        private var swapAllowedAt: Long = Long.MAX_VALUE
        private var swapThreshold: Double = Double.NaN

        override fun build(
            pick: Int,
            locus: Int,
            bin: BinInfo,
            available: List<Target>,
        ): Target {
            // Without groups the pick rotates through the available set from the gene's position; with
            // groups the group-ordered list is rebuilt at the first pick and indexed by the offset.
            val target =
                if (!useGroups) {
                    // The gene picks a start index, which is clamped so a weight of 1.0 or below 0
                    // stays in range. The pick then rotates from it: weight 0.7 over 4 targets
                    // starts at 2, and pick 3 lands on (2 + 3) % 4 = 1. available must not be
                    // empty.
                    val i = ((weights[locus] * available.size).toInt().coerceIn(0, available.size - 1) + pick) % available.size
                    available[i]
                } else {
                    if (pick == 0) orderedTargets = rotatedGroups(weights[locus], available, groupIndexOf, comparator)
                    // Relies on pick 0 coming first for each locus, since only that call rebuilds
                    // orderedTargets. pick must stay below its size.
                    orderedTargets[pick]
                }
            val targetMinimum = target.minimumImagingTimeMinutes * 60L
            val grouped = useGroups && pinned.contains(target)
            lastPicked = target
            // Grouped targets are held for at least 900 seconds.
            swapAllowedAt = if (grouped) maxOf(targetMinimum, 900L) else Long.MAX_VALUE
            // Each new pick clears the threshold, so canSwapTo recomputes it on its first check
            // for that pick.
            swapThreshold = Double.NaN
            pinUntil =
                if (grouped) {
                    // For example, a 10-minute minimum (600 s) with no dwell time still pins for
                    // 900 s.
                    maxOf(targetMinimum, maxOf(900L, dwellTime(locus, bin)))
                } else if (dwellWeights == null) {
                    // Without dwell genes, a target that is not grouped is held only for its own
                    // minimum imaging time.
                    targetMinimum
                } else {
                    maxOf(targetMinimum, dwellTime(locus, bin))
                }
            return target
        }

        override fun build(
            locus: Int,
            bin: BinInfo,
        ): Target? {
            val last = plan.lastTarget()
            // The identity check means the pin applies only while the plan's last target is the
            // one this picker chose.
            if (last != null && last === lastPicked) {
                val elapsed = plan.elapsedSec()
                // The pin holds until currentTime reaches pinUntil. The only early exit is a
                // grouped target past swapAllowedAt whose group offers a better peer.
                if (elapsed < pinUntil && (elapsed < swapAllowedAt || !canSwapTo(last, bin))) return last
            }
            val available = plan.binsFor(bin)
            if (available.isEmpty()) return null
            // Without groups, the fallback pick is the gene's clamped index with no rotation.
            if (!useGroups) return available[(weights[locus] * available.size).toInt().coerceIn(0, available.size - 1)]
            val picked = pickCandidate(weights[locus], available, groupIndexOf, comparator)
            // Stay on the last target when merging it with the new pick is worthwhile.
            return if (PlanScoring.canMerge(plan, last, picked, available, pinned, groupIndexOf, horizonHours)) last!! else picked
        }

        /**
         * Seconds the chosen target is dwelt on within this bin: the dwell gene scaled by [dwellScale]
         * and the night's entry in [dwellByBin]; zero without dwell genes.
         */
        private fun dwellTime(
            locus: Int,
            bin: BinInfo,
        ): Long {
            val weight = dwellWeights ?: return 0L
            // Worked example: gene 0.5, dwellScale 0.2 and a 28800 s budget give 2880 s, truncated
            // toward zero. A night without a budget gives 0.
            return (weight[locus] * dwellScale * (dwellByBin[bin.nightIdx] ?: 0L)).toLong()
        }

        // Whether the pinned target should give way to a better peer of its group.
        private fun canSwapTo(last: Target, bin: BinInfo): Boolean {
            // The threshold is computed at most once per pick.
            if (swapThreshold.isNaN()) swapThreshold = scoreOf(last)
            // A swap is considered only once the pinned target has used its threshold and still
            // fits the bin.
            if (plan.targetWeight(last) < swapThreshold || !plan.isTargetAvailable(last, bin)) return false

            val group = groupIndexOf(last)
            val groupCandidates =
                groups.getOrElse(group) { return false }
                    .filter { it === last || plan.isTargetAvailable(it, bin) }
            val best = bestAt(group, groupCandidates, groupIndexOf, comparator) ?: return false
            // A peer replaces the target only when it ranks best and merging the two is not
            // worthwhile.
            return best !== last && !PlanScoring.canMerge(plan, last, best, groupCandidates, pinned, groupIndexOf, horizonHours)
        }

        /**
         * Used seconds after which a swap away from [target] is considered: the smallest
         * `(window + weight of peer) * (capacity / capacity of peer)` over the target's group peers,
         * minus the target's weight not yet used, minus one second.
         */
        private fun scoreOf(target: Target): Double {
            val window = horizonHours * 3600.0
            // A non-positive window or capacity gives -infinity, so any used time meets the
            // threshold and a swap is checked at once.
            if (window <= 0.0) return Double.NEGATIVE_INFINITY
            val capacity = PlanScoring.capacityOf(plan, target)
            if (capacity <= 0.0) return Double.NEGATIVE_INFINITY

            val bound =
                groups[groupIndexOf(target)].orEmpty()
                    .asSequence()
                    .filter { it !== target }
                    .map { peer ->
                        val peerCapacity = PlanScoring.capacityOf(plan, peer)
                        if (peerCapacity <= 0.0) {
                            // A peer without capacity yields +infinity, so it never sets the
                            // minimum.
                            Double.POSITIVE_INFINITY
                        } else {
                            (window + PlanScoring.weightOf(plan, peer)) * (capacity / peerCapacity)
                        }
                    }.minOrNull() ?: return Double.POSITIVE_INFINITY
            if (bound == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY
            // Worked example: window 7200, peer weight 1800, capacity 3600 and peer capacity 1800
            // give a bound of (7200 + 1800) * 2 = 18000. With target weight 5000 and 2000 seconds
            // used, the threshold is 18000 - 3000 - 1 = 14999.
            return bound - (PlanScoring.weightOf(plan, target) - plan.targetWeight(target)) - 1.0
        }
    }

    companion object DecoderHelpers {
        /**
         * Builds one bin per step over each dark-period range of the session, with the weather, moon and
         * target-visibility data of that moment.
         */
        fun buildBins(session: ImagingSession): List<BinInfo> {
            val criteria = session.criteria
            val step = getStepSize(session)
            // Nights are numbered in start-time order.
            val sortedRanges = session.twilightRanges.sortedBy { it.first }
            // Lock runs with no filter-plan slots take part in neither the moon-separation nor the
            // visibility checks.
            val activeLock = session.lockRuns.filter { it.filterPlan.exposureCount > 0 }
            val bins = mutableListOf<BinInfo>()
            val schedule = session.schedule
            val windows = session.windowPlan
            val weatherless = session.weatherless

            sortedRanges.forEachIndexed { nightIdx, range ->

                // The lunar age is sampled once at the midpoint of the dark range; weather, moon
                // illumination and altitude, and target visibility are sampled per bin.
                val midTime = (range.first + range.last) / 2L
                val sampleLunarAge = MoonPosition.lunarAge(midTime)
                // Computed once per night, so every bin of a night shares the same
                // nightFullDarkSec.
                val binSessionSec = binSpan(session, range)

                var t = range.first
                // Bins start at range.first and advance by step while strictly before range.last.
                // The loop only ends when step is positive.
                while (t < range.last) {
                    val cloudCoverPct: Int?
                    val seeingScore: Int?
                    val transparencyScore: Int?
                    if (weatherless == null) {
                        val slot = nearestSlot(session.forecastSlots, t)
                        // A bin with no forecast slot is treated as fully clouded, with seeing and
                        // transparency of 5.
                        cloudCoverPct = slot?.cloudCoverPct ?: 100
                        seeingScore = slot?.seeing ?: 5
                        transparencyScore = slot?.transparency ?: 5
                    } else {
                        // Without a live reading, every weather field of the bin is null.
                        val override = weatherless.liveReading
                        cloudCoverPct = override?.let { overrideCloudCover(it, t) }
                        seeingScore = override?.let { overrideTransparency(it, t) }
                        transparencyScore = null
                    }

                    val moonIllumination = MoonPosition.illuminatedFraction(t)
                    val moonAlt = MoonPosition.altitudeAt(session.location, t)

                    // Moon separation of every active lock run's target at this bin's time.
                    val moonSeps =
                        activeLock.associateWith { ls ->
                            MoonPosition.angularDistance(
                                schedule.raDegAt(ls.target, t),
                                schedule.decDegAt(ls.target, t),
                                t,
                            )
                        }

                    // Lock runs whose target is inside its window, above the altitude limit for its
                    // azimuth, and far enough from the moon at this bin's time.
                    val targetsInBin = activeLock.filter { ls ->
                        if (!windows.isInWindow(ls.target, t)) return@filter false
                        val altAz =
                            HorizonCalculator.toAltAz(
                                schedule.raDegAt(ls.target, t),
                                schedule.decDegAt(ls.target, t),
                                session.location,
                                t,
                            )
                        // moonSeps holds a key for every active lock run, so this lookup always
                        // finds a value.
                        val moonDistance = moonSeps[ls]!!
                        val requiredMoonDistance =
                            scoreAt(
                                ls.filterPlan.moonAvoidance,
                                sampleLunarAge,
                                moonAlt,
                                criteria,
                            )
                        // The altitude limit depends on the target's azimuth.
                        altAz.altitude >= applyCriteria(criteria, altAz.azimuth) &&
                            moonDistance >= requiredMoonDistance
                    }

                    val targetMoonSeps =
                        targetsInBin.associateWith { ls -> moonSeps[ls]!! }

                    // Hour angles cover all session targets, not only those of lock runs in this
                    // bin. They are signed, so a target east of the meridian gives a crossing ahead.
                    val hourAngles =
                        session.targets.associateWith { target ->
                            HorizonCalculator.signedHourAngle(
                                schedule.raDegAt(target, t),
                                session.location,
                                t,
                            )
                        }

                    bins +=
                        BinInfo(
                            epochSec = t,
                            nightIdx = nightIdx,
                            cloudCoverPct = cloudCoverPct,
                            seeingForecast = seeingScore,
                            transparencyForecast = transparencyScore,
                            validBlocks = targetsInBin,
                            moonIllumination = moonIllumination,
                            moonAltDeg = moonAlt,
                            moonAgeDays = sampleLunarAge,
                            moonSeparationDeg = targetMoonSeps,
                            targetHourAngleDeg = hourAngles,
                            isAstronomicallyDark = TwilightCalculator.isDark(session.location, t),
                            nightFullDarkSec = binSessionSec,
                            positions = schedule,
                        )
                    t += step
                }
            }
            return bins
        }

        /**
         * Length in seconds of the night containing [range], taken from the night span for the
         * criteria's twilight type. The range's own length is the floor and the fallback when the
         * night span cannot be computed.
         */
        fun binSpan(
            session: ImagingSession,
            range: LongRange,
        ): Long {
            // LongRange.last is inclusive, so this is last minus first and not the element count.
            val binSpan = range.last - range.first
            val midTime = (range.first + range.last) / 2L

            return runCatching {
                val night =
                    TwilightCalculator.localDateOf(midTime, session.location)
                val span =
                    TwilightCalculator.nightSpan(
                        night,
                        session.location,
                        session.criteria.twilightType,
                    )

                span.last - span.first
            }.getOrDefault(binSpan).coerceAtLeast(binSpan)
        }

        fun getStepSize(session: ImagingSession) = session.latestLockRunEnd()

        /**
         * Required moon separation in degrees for a lock run's profile; without a profile the
         * criteria's minimum moon separation applies.
         */
        fun scoreAt(
            profile: MoonAvoidanceProfile?,
            lunarAge: Double,
            moonAltitude: Double,
            criteria: OptimizationCriteria,
        ): Double = scoreAtOrDefault(profile, lunarAge, moonAltitude, criteria.minMoonSeparationDeg)

        /**
         * Required moon separation from the profile's table, or from the analytic evaluator when the
         * profile has no table; a null profile falls back to [default].
         */
        fun scoreAtOrDefault(
            profile: MoonAvoidanceProfile?,
            lunarAge: Double,
            moonAltitude: Double,
            default: Double,
        ): Double = profile
            ?.let { it.table?.lookup(lunarAge, moonAltitude) ?: MoonIllumination.moonSkyFraction(it, lunarAge, moonAltitude) }
            ?: default

        /**
         * Epoch second at which [target] crosses the meridian, derived from its hour angle at the
         * bin's time; null when the bin holds no hour angle for it.
         */
        fun timeToMeridian(
            target: Target,
            bin: BinInfo,
        ): Long? {
            val hourAngle = bin.targetHourAngleDeg[target] ?: return null
            // A positive hour angle puts the meridian crossing before the bin's time and a
            // negative one after it. For example, 15 degrees gives about 3590 seconds earlier.
            return subtractScaled(bin.epochSec, hourAngle)
        }

        /** Converts an hour angle in degrees to sidereal seconds and subtracts them from [time]. */
        fun subtractScaled(
            time: Long,
            hourAngle: Double,
        ): Long = (time - hourAngle / 0.004178074622295023).toLong()
    }
}
