package com.taldarix.nightfront.scheduling

import com.taldarix.nightfront.astro.AirMass
import com.taldarix.nightfront.astro.LunarInterference
import com.taldarix.nightfront.astro.SkyPosition
import com.taldarix.nightfront.model.Candidate
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.ScheduleSlot
import com.taldarix.nightfront.model.SlotType
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduling.context.DefaultChooser
import com.taldarix.nightfront.scheduling.context.PlanChooser
import com.taldarix.nightfront.scheduling.context.SchedulingContext
import java.util.Collections
import com.taldarix.nightfront.collections.newIdentityMap

/**
 * Mutable state for one scheduling run over a session's nights: the active night's
 * bins, the clock, the current target, the instrument state (last autofocus, filter)
 * and the per-plan selection cursor. Exposures laid here are collected as slots.
 */
class ScheduleContext(
    private val session: ImagingSession,
    bins: List<NightBin>,
    private val binLimit: Int = bins.size,
    private val chooser: PlanChooser = DefaultChooser(),
) : SchedulingContext {

    override val criteria: OptimizationCriteria = session.criteria
    private val binSec = BinFactory.dwellLimit(session)
    /**
     * Keyed by (target, plan); the `!!` lookups below require every plan of every target to have a
     * scheduled candidate.
     */
    private val candidates = session.scheduledTargets.associateBy { it.block to it.filterPlan }
    private val binsByNight = bins.groupBy { it.nightIndex }
    val targetLookup = TargetIndex(session.targets)
    /**
     * Targets sharing a coordinate index with another target. Computed only when the
     * criteria allow coordinate sharing; otherwise empty.
     */
    val sharedTargets: Set<Target> =
        if (!criteria.allowSharedCoordinates) emptySet() else Collections.newSetFromMap(newIdentityMap<Target, Boolean>()).also { result ->
            session.targets.groupBy(targetLookup::indexOf)
                .values.filter { it.size > 1 }.forEach { result.addAll(it) }
        }
    /**
     * Minute settings are converted to whole seconds by truncation, e.g. 1.5 min gives 90 s and
     * 0.01 min gives 0.
     */
    private val slewSeconds = (criteria.slewMinutes * 60).toLong()
    private val meridianFlipSeconds = (criteria.meridianFlipMinutes * 60).toLong()
    private val ditherSeconds = (criteria.ditherMinutes * 60).toLong()
    override val autofocusDuration = (criteria.autofocusMinutes * 60).toLong()
    private val refocusSeconds = (criteria.refocusIntervalHours * 3_600).toLong()
    override val matchesFilterName = criteria.refocusOnFilterChange
    /** Global index of each night's first bin. */
    private val nightOffset: Map<Int, Int> = buildMap {
        // Offsets accumulate in night order, and a night with no bins adds 0, e.g. 40 and 35 bins
        // give offsets 0, 40 and 75.
        var offset = 0
        for (nightIndex in session.twilightRanges.indices) {
            put(nightIndex, offset)
            offset += binsByNight[nightIndex]?.size ?: 0
        }
    }

    /** Remaining-demand score per candidate, in frames; at or below 0.5 means "done". */
    private val candidateScores: MutableMap<Candidate, Double> =
        session.scheduledTargets.associateWithTo(LinkedHashMap<Candidate, Double>()) {
            // Initial demand in frames, e.g. 3600 s planned at 300 s per frame gives 12.0; 3000 s
            // at 240 s gives 12.5.
            it.filterPlan.totalExposureSeconds.toDouble() / it.filterPlan.frameExposureSeconds
        }
    /** Seconds spent on each target. */
    private val exposureByTarget: MutableMap<Target, Double> =
        newIdentityMap()

    private val slots = mutableListOf<ScheduleSlot>()
    private var nightBins: List<NightBin> = emptyList()
    private var twilightRange: LongRange = LongRange.EMPTY
    private var currentNightOffset = 0
    private var lastAutofocusSec = 0L
    override var currentFilterName: String? = null
        private set
    var clock = 0L
        private set
    var currentTarget: Target? = null
        private set
    private var targetStartSec = 0L
    private var planRunIndex = 0
    private var activePlans: List<FilterPlan> = emptyList()
    private var planExpCounts: MutableMap<FilterPlan, Int> = LinkedHashMap()
    private var consecutiveExposures = 0
    private var meridianStamp: Long? = null
    private var windowEndOverride: Long? = null

    fun hasSharedTargets(): Boolean = sharedTargets.isNotEmpty()

    fun exposureSecondsFor(target: Target): Double = exposureByTarget[target] ?: 0.0

    fun secondsOnTarget(): Long = clock - targetStartSec

    /** Caps the run's effective window end; null means the whole night. */
    fun setWindowEndOverride(end: Long?) { windowEndOverride = end }

    private fun windowEnd(): Long =
        minOf(twilightRange.last, windowEndOverride ?: Long.MAX_VALUE)

    /** Switches to a night's bins; false when the night has none. */
    fun startNight(nightIndex: Int, window: LongRange): Boolean {
        val bins = binsByNight[nightIndex]
        if (bins.isNullOrEmpty()) return false
        nightBins = bins
        twilightRange = window
        currentNightOffset = nightOffset[nightIndex] ?: 0
        // The refocus interval counts from the window start. A null filter means the first
        // exposure never triggers a filter-change refocus.
        clock = window.first
        lastAutofocusSec = window.first
        currentFilterName = null
        currentTarget = null
        windowEndOverride = null
        return true
    }

    fun hasTimeLeft(): Boolean = clock < twilightRange.last

    fun nightStart(): Long = twilightRange.first

    /** Advances the clock one bin. */
    fun advanceClock() {
        clock += binSec
    }

    fun binDuration(): Long = binSec

    /** Jumps the clock forward to [epochSec]; earlier times are ignored. */
    fun advanceClockTo(epochSec: Long) {
        if (epochSec > clock) clock = epochSec
    }

    fun toSchedule(): Schedule = Schedule(slots.toList())

    fun scheduledSlots(): List<ScheduleSlot> = slots

    fun scoreSnapshot(): Map<Candidate, Double> = candidateScores.toMap()

    override fun exposureScore(target: Target, plan: FilterPlan): Double =
        candidateScores[candidates[target to plan]!!] ?: 0.0

    /** A plan is exhausted once its count + 1 exceeds its planned frames. */
    override fun isPlanExhausted(plan: FilterPlan): Boolean =
        (planExpCounts[plan] ?: 0) + 1 > plan.numFrames

    /** The global bin index and the bin at [epochSec]. */
    fun binAt(epochSec: Long): Pair<Int, NightBin> {
        val index = binIndexAt(epochSec)
        return (currentNightOffset + index) to nightBins[index]
    }

    /**
     * Clamps, so times before the window map to bin 0 and times past it map to the last bin.
     */
    private fun binIndexAt(epochSec: Long): Int =
        ((epochSec - twilightRange.first) / binSec).toInt().coerceIn(0, nightBins.size - 1)

    /** True when any of [target]'s candidates has demand left and is valid in [bin]. */
    private fun isSchedulableIn(target: Target, bin: NightBin): Boolean =
        target.filterPlans.any { plan ->
            val candidate = candidates[target to plan]!!
            (candidateScores[candidate] ?: 0.0) > 0.5 && candidate in bin.validBlocks
        }

    fun targetsFor(bin: NightBin): List<Target> =
        session.targets.filter { isSchedulableIn(it, bin) }

    fun needsMoreTime(target: Target): Boolean {
        val min = target.minimumImagingTimeMinutes * 60L
        // Both sides are in seconds. If the remaining demand fits within the minimum, the target
        // qualifies; otherwise its unbroken feasible run from now must cover the minimum.
        if (weightedNeed(target) <= min) return true
        return consecutiveBinSeconds(target, binIndexAt(clock)) >= min
    }

    /** The last slot's target when it is still in this window. */
    fun tailTarget(): Target? {
        val last = slots.lastOrNull() ?: return null
        // A slot from an earlier night is ignored, so the night's first pass slews from null.
        return last.target.takeIf { last.startEpochSec >= twilightRange.first }
    }

    fun transitBetween(from: Target?, to: Target): Long =
        TransitCost.transitSeconds(slewSeconds, from, to)

    /**
     * True when a slew to the cheapest of [targetsAtNewBin] plus the autofocus that
     * follows a slew still fits before twilight ends.
     */
    fun canFitNext(targetsAtNewBin: List<Target>): Boolean {
        val from = tailTarget()
        // With no candidate targets, the plain slew time is assumed.
        val nextCost = targetsAtNewBin.minOfOrNull { transitBetween(from, it) } ?: slewSeconds
        // Uses strict <, so a pass that would end exactly at twilight's end does not fit.
        return clock + nextCost + (if (criteria.autofocusAfterSlew) autofocusDuration else 0L) < twilightRange.last
    }

    /** Remaining demand of [target] in seconds, summed over its plans. */
    fun weightedNeed(target: Target): Double =
        target.filterPlans.sumOf { plan ->
            (candidateScores[candidates[target to plan]!!] ?: 0.0).coerceAtLeast(0.0) * plan.frameExposureSeconds
        }

    fun remainingBinSeconds(target: Target): Long =
        consecutiveBinSeconds(target, binIndexAt(clock))

    fun totalSeconds(): Long = nightBins.size * binSec

    fun feasibleSeconds(target: Target): Long =
        nightBins.count { isSchedulableIn(target, it) } * binSec

    fun remainingFeasibleSeconds(target: Target): Long {
        val startIndex = binIndexAt(clock)
        return nightBins.indices.count { it >= startIndex && isSchedulableIn(target, nightBins[it]) } * binSec
    }

    fun feasibleBinsFrom(target: Target): List<NightBin> =
        nightBins.drop(binIndexAt(clock)).takeWhile { isSchedulableIn(target, it) }

    private fun consecutiveBinSeconds(target: Target, startIndex: Int): Long =
        (startIndex until nightBins.size).takeWhile { isSchedulableIn(target, nightBins[it]) }.size * binSec

    /**
     * Starts a pass on [target]: a slew slot, optional autofocus, then the first
     * exposure via [advanceSelection]. When no exposure can be laid, every side
     * effect is rolled back before returning false.
     */
    fun startPass(target: Target, plans: List<FilterPlan>?, select: (bin: Int, binData: NightBin) -> Target): Boolean {
        val slotMark = slots.size
        // Scores and per-target seconds are copied because advanceSelection mutates them in place;
        // the copies are what the rollback restores.
        val scoresMark = HashMap(candidateScores)
        val targetMark = newIdentityMap<Target, Double>().also { it.putAll(exposureByTarget) }
        val autofocusMark = lastAutofocusSec
        val filterMark = currentFilterName
        val clockMark = clock
        val transitCost = transitBetween(tailTarget(), target)
        slots += ScheduleSlot(SlotType.SLEW, target, null, clock, transitCost.toInt())
        clock += transitCost
        if (criteria.autofocusAfterSlew) {
            slots += ScheduleSlot(SlotType.AUTOFOCUS, target, null, clock, autofocusDuration.toInt())
            clock += autofocusDuration
            lastAutofocusSec = clock
            currentFilterName = null // focus runs force a filter change
        }
        currentTarget = target
        activePlans = plans ?: target.filterPlans
        planRunIndex = 0
        planExpCounts = activePlans.associateWithTo(LinkedHashMap<FilterPlan, Int>()) { 0 }
        consecutiveExposures = 0
        chooser.begin(activePlans)
        targetStartSec = clock
        // The meridian time is taken from the bin reached after the slew and any autofocus, not
        // from where the pass was requested.
        meridianStamp = BinFactory.slotsFor(target, binAt(clock).second)
        if (advanceSelection(select)) return true
        // Restores the slot list, scores, per-target seconds, autofocus time, filter, clock and
        // target to their state before the slew.
        while (slots.size > slotMark) slots.removeAt(slots.lastIndex)
        candidateScores.clear()
        candidateScores.putAll(scoresMark)
        exposureByTarget.clear()
        exposureByTarget.putAll(targetMark)
        lastAutofocusSec = autofocusMark
        currentFilterName = filterMark
        currentTarget = null
        clock = clockMark
        return false
    }

    /** Ends the active pass. */
    fun endPass() {
        currentTarget = null
    }

    /**
     * Lays the next exposure of the active target from the current clock, inserting
     * meridian flip, autofocus and dither slots as needed. Once the target's minimum
     * imaging time has passed, [select] may hand the bin to another target. True when
     * an exposure was laid; false when the pass must end.
     */
    fun advanceSelection(select: (bin: Int, binData: NightBin) -> Target): Boolean {
        while (clock < windowEnd()) {
            val target = currentTarget!!
            val (binOffset, bin) = binAt(clock)
            // Bins at or past binLimit (a global index across nights) are never used.
            if (binOffset >= binLimit) return false
            // Other targets can claim the bin only after this target's minimum imaging time has
            // elapsed.
            if (clock - targetStartSec >= target.minimumImagingTimeMinutes * 60L &&
                select(binOffset, bin) != target
            ) return false

            // the active plan keeps its turn while it is still eligible and its run of
            // consecutive frames is below the configured maximum
            val intended = activePlans.getOrNull(planRunIndex)
            val preferred = intended?.let { candidates[target to it] }
            // Requiring at least one prior frame in the run means the first exposure of a pass
            // always goes through the chooser.
            val keepsTurn = preferred != null && (candidateScores[preferred] ?: 0.0) > 0.5 &&
                preferred in bin.validBlocks &&
                consecutiveExposures >= 1 && consecutiveExposures < criteria.maxConsecutiveFrames
            val (chosen, multiPlan) = if (keepsTurn) {
                IndexedValue(planRunIndex, intended!!) to false
            } else {
                val eligible = activePlans.withIndex().filter { (_, plan) ->
                    val candidate = candidates[target to plan]!!
                    (candidateScores[candidate] ?: 0.0) > 0.5 && candidate in bin.validBlocks
                }
                if (eligible.isEmpty()) return false
                // markUsed is reported only when the chooser had more than one plan to pick from.
                chooser.choose(eligible, bin, target, this) to (eligible.size > 1)
            }
            val (chosenIndex, plan) = chosen
            val candidate = candidates[target to plan]!!
            val exposureSeconds = plan.frameExposureSeconds

            // an exposure must not cross the meridian: flip first
            if (meridianStamp != null && clock < meridianStamp!! && clock + exposureSeconds >= meridianStamp!!) {
                slots += ScheduleSlot(SlotType.MERIDIAN_FLIP, target, null, clock, meridianFlipSeconds.toInt())
                clock += meridianFlipSeconds
                meridianStamp = null
                planExpCounts.replaceAll { _, _ -> 0 } // one flip serves every filter
                if (clock >= windowEnd()) return false
                continue
            }

            // Only a known filter that differs triggers a refocus; a null filter after autofocus
            // or at night start does not.
            val filterChanged = criteria.refocusOnFilterChange && currentFilterName != null &&
                currentFilterName?.let { FilterType.matches(plan.filterName, it) } != true
            val focusDue = criteria.refocusByInterval && clock - lastAutofocusSec >= refocusSeconds
            if (!filterChanged && !focusDue) {
                val exposures = planExpCounts[plan] ?: 0
                // Exhausted means count >= numFrames. For example, with numFrames 5, the sixth
                // attempt inserts a dither and resets every plan's count, not only this one.
                if (isPlanExhausted(plan)) {
                    slots += ScheduleSlot(SlotType.DITHER, target, null, clock, ditherSeconds.toInt())
                    clock += ditherSeconds
                    planExpCounts.replaceAll { _, _ -> 0 }
                    if (clock >= windowEnd()) return false
                    continue
                }
                val end = windowEndOverride
                // windowEnd only bounds exposure starts; an explicit override also rejects an
                // exposure that would end past it.
                if (end != null && clock + exposureSeconds > end) return false
                // cloud cover discounts how much demand the exposure satisfies
                val clearFraction = 1.0 - bin.cloudCoverPct / 100.0
                // A clear bin removes one frame of demand. At 30% cloud only 0.7 is removed, so
                // cloudier frames need more exposures before the score drops to 0.5.
                candidateScores[candidate] = (candidateScores[candidate] ?: 0.0) - clearFraction
                exposureByTarget[target] =
                    (exposureByTarget[target] ?: 0.0) + exposureSeconds
                recordImaging(candidate, target, bin, clock, exposureSeconds, clearFraction)
                planExpCounts[plan] = exposures + 1
                currentFilterName = plan.filterName // the exposure leaves the filter there
                if (multiPlan) chooser.markUsed(chosenIndex)
                if (chosenIndex == planRunIndex) consecutiveExposures++ else consecutiveExposures = 1
                // After maxConsecutiveFrames in a row, the turn passes to the next plan, wrapping
                // around. For example, with max 3 and 3 plans, the third frame on index 2 hands
                // the turn to index 0.
                planRunIndex = if (consecutiveExposures >= criteria.maxConsecutiveFrames) {
                    consecutiveExposures = 0
                    (chosenIndex + 1) % activePlans.size
                } else {
                    chosenIndex
                }
                clock += exposureSeconds.toLong()
                return true
            }
            // Autofocus records the plan's filter and resets the focus time, so on the next loop
            // neither refocus condition holds for this plan.
            slots += ScheduleSlot(SlotType.AUTOFOCUS, target, null, clock, autofocusDuration.toInt())
            clock += autofocusDuration
            lastAutofocusSec = clock
            currentFilterName = plan.filterName
            if (clock >= windowEnd()) return false
        }
        return false
    }

    /** Appends an imaging slot, or extends the last one when it continues the same candidate. */
    private fun recordImaging(
        candidate: Candidate,
        target: Target,
        bin: NightBin,
        start: Long,
        seconds: Int,
        transparency: Double,
    ) {
        // Altitude and airmass are sampled at the exposure midpoint. A merged slot keeps its first
        // frame's values.
        val center = start + seconds / 2L
        val elevation = SkyPosition.altitude(target.dso.rightAscension, target.dso.declination, session.location, center)
        // A candidate with no recorded Moon separation is treated as 180°, the farthest possible.
        val moonSeparation = bin.moonSeparationDeg[candidate] ?: 180.0
        val darkness = 1.0 - LunarInterference.interference(
            bin.moonIllumination, bin.moonAltDeg, moonSeparation,
        )
        val tail = slots.lastOrNull()
        // Frames merge only when they are back to back on the same candidate; any flip, dither or
        // focus slot in between starts a new slot.
        if (tail != null && tail.type == SlotType.IMAGING && tail.block == candidate &&
            tail.endEpochSec == start
        ) {
            val numSubframes = tail.numSubframes + 1
            // Darkness is a running mean over frames, e.g. two frames at 0.8 plus one at 0.5 give
            // (1.6 + 0.5) / 3 = 0.7.
            slots[slots.lastIndex] = tail.copy(
                durationSeconds = tail.durationSeconds + seconds,
                numSubframes = numSubframes,
                expectedSubframes = tail.expectedSubframes + transparency,
                skyDarkness = (tail.skyDarkness * tail.numSubframes + darkness) / numSubframes,
            )
        } else {
            slots += ScheduleSlot(
                SlotType.IMAGING, target, candidate, start, seconds,
                numSubframes = 1, expectedSubframes = transparency,
                centerAltitudeDeg = elevation,
                centerAirmass = AirMass.fromAltitude(elevation),
                seeingForecast = bin.seeingForecast,
                transparencyForecast = bin.transparencyForecast,
                forecastCloudCoverPct = bin.cloudCoverPct,
                skyDarkness = darkness,
                isAstronomicallyDark = bin.isAstronomicallyDark,
            )
        }
    }

}
