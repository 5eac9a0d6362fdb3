package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.astro.Airmass
import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.astro.MoonPosition
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.FilterPreferenceRule
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.ImagingBlock
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.NightWindow
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.PreferenceCondition
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.ScheduleSlot
import com.taldarix.nightfront.model.SlotType
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.TargetPositions
import com.taldarix.nightfront.scoring2.activeRules
import com.taldarix.nightfront.scoring2.isSatisfied
import com.taldarix.nightfront.scoring.CompositeSelector
import com.taldarix.nightfront.scoring.PlanSelector
import com.taldarix.nightfront.scoring.ScoringContext
import java.util.Collections
import java.util.LinkedHashMap
import com.taldarix.nightfront.collections.newIdentityMap

/**
 * Constraint-aware sequence scheduler. It owns the schedule output, the time cursor,
 * slew/autofocus timing, reservations and target switching, while the choice between
 * a target's filter plans is delegated to a [PlanSelector].
 */
class SequenceScheduler(
    private val session: ImagingSession,
    bins: List<BinInfo>,
    private val limit: Int = bins.size,
    private val selector: PlanSelector = CompositeSelector(),
    private val excludedNames: Set<String> = session.lockedTargetIds,
) : ScoringContext {

    override val criteria: OptimizationCriteria = session.criteria
    override val preferenceRules: List<FilterPreferenceRule> = activeRules(session)

    private val labelByTargetPlan = session.lockRuns.associateBy { it.target to it.filterPlan }
    /** Frame bins grouped by night index. */
    private val binsByNight: Map<Int, List<BinInfo>> = bins.groupBy { it.nightIdx }

    internal val indexer = TargetIndexer(session.targets)

    /** Targets that share their [TargetIndexer] group with at least one other target. */
    private val sharedTargets: Set<Target> by lazy(LazyThreadSafetyMode.NONE) { collectSharedTargets() }
    /**
     * sharedTargets is evaluated only when mosaic balancing is on.
     */
    private val balancedSet: Set<Target> =
        if (criteria.balanceMosaicPanels) sharedTargets else emptySet()

    fun indexer(): TargetIndexer = indexer
    fun sharedTargets(): Set<Target> = sharedTargets
    fun balancedTargets(): Set<Target> = balancedSet
    fun hasBalancedTargets(): Boolean = balancedSet.isNotEmpty()

    /** True when a plan's filter is not one of the excluded names. */
    override fun matchesRules(plan: FilterPlan): Boolean =
        !hasExcluded || plan.filter.name !in excludedNames

    /**
     * 0 until the target has been imaged. Afterwards it holds the accumulated exposure seconds.
     */
    fun targetWeight(target: Target): Double = targetWeights[target] ?: 0.0

    // Tunables (criteria-derived).
    private val slewCenterSec = (criteria.slewCenterRotateMinutes * 60).toLong()
    private val stepSize: Long = ScheduleDecoder.DecoderHelpers.getStepSize(session)

    /** Scheduling state: cursor, deadlines, autofocus and filter-change bookkeeping. */
    private val binState = BinState(criteria, session.recenterSeconds)
    private val cooldownSec = binState.cooldownSec
    private var markSec: Long by binState::referenceTime
    private var nextDeadline: Long by binState::nextDeadline
    private var lastPlanName: FilterType? by binState::lastPlanName
    private var startMark: Long? by binState::startMark
    internal var cursor: Long by binState::cursor
    private var planCounts: MutableMap<FilterPlan, Int> by binState::planCounts
    private var altLimitSec: Long? by binState::altLimitSec

    private val positions: TargetPositions = session.schedule

    // Targets that have a motion entry.
    private val filterTargets: Set<Target> = if (session.motions.isEmpty()) {
        emptySet()
    } else {
        val motionIds = session.motions.mapTo(HashSet()) { it.targetId }
        Collections.newSetFromMap(newIdentityMap<Target, Boolean>()).apply {
            for (target in session.targets) {
                if (target.targetId in motionIds) add(target)
            }
        }
    }
    private val hasFilterTargets = filterTargets.isNotEmpty()
    private val hasExcluded = excludedNames.isNotEmpty()
    private val reservations: List<NightWindow> = session.reservationPlan.walls
    private val autofocusOnFilterChange = criteria.autofocusOnFilterChange

    // Index of each night's first bin among the bins of all nights.
    private val offsetByNight: Map<Int, Int> = buildMap {
        var acc = 0
        for (i in 0 until session.twilightRanges.size) {
            put(i, acc)
            acc += binsByNight[i]?.size ?: 0
        }
    }
    private val labelWeights: MutableMap<ImagingBlock, Double> = run {
        val out = LinkedHashMap<ImagingBlock, Double>()
        for (block in session.lockRuns) {
            // For example, a plan of 3600 seconds at 300 seconds a frame starts at 12.0.
            out[block] = block.filterPlan.desiredIntegrationSeconds.toDouble() / block.filterPlan.exposureSeconds
        }
        out
    }
    private val targetWeights: MutableMap<Target, Double> = newIdentityMap()
    internal val slots: MutableList<ScheduleSlot> = mutableListOf()
    private var currentBins: List<BinInfo> = emptyList()
    private var window: LongRange = LongRange.EMPTY
    private var reservationIdx = 0
    private var currentNight = -1
    private var offset = 0
    private var currentReservations: List<NightWindow> = emptyList()
    internal var currentTarget: Target? = null
    private var targetStartSec = 0L
    private var planIdx = 0
    private var currentPlans: List<FilterPlan> = emptyList()
    private var runCount = 0

    /**
     * Must stay below stepSize, reservations, binsByNight, offsetByNight and preferenceRules,
     * since buildMoonMasks reads them while the object is being constructed.
     */
    private val moonMasks: Map<Target, Map<FilterPlan, WindowMask>> = buildMoonMasks()
    override val hasMoonMasks: Boolean = moonMasks.isNotEmpty()

    // ---------------------------------------------------------------- BinState cursor

    fun cursor(): Long = cursor
    override val baseline: Long get() = cooldownSec

    override val isRestricted: Boolean get() = autofocusOnFilterChange
    override val label: FilterType? get() = lastPlanName
    fun currentTarget(): Target? = currentTarget
    fun elapsedSec(): Long = cursor - targetStartSec
    fun setMeridianFlipSec(sec: Long?) { binState.meridianFlipSec = sec }
    /** Caps the run at [sec]: no exposure may end past it; null lifts the cap. */
    fun setLimit(sec: Long?) { altLimitSec = sec }
    private val effectiveLimit: Long get() = binState.effectiveLimit

    override fun isFilterChange(plan: FilterPlan): Boolean = binState.isFilterChange(plan)

    // ------------------------------------------------------------------ per-night

    /**
     * Start a new night with its frame bins and twilight range. Reservations of earlier
     * nights are emitted first; returns false when the night has no bins.
     */
    fun beginNight(night: Int, range: LongRange): Boolean {
        // Reservations of earlier nights are emitted even when those nights had no bins. This
        // relies on windows being ordered by night, because only reservationIdx is checked.
        while (reservationIdx < reservations.size && reservations[reservationIdx].nightIndex < night) {
            applyReservation(reservations[reservationIdx])
        }
        val bins = binsByNight[night]
        if (bins == null || bins.isEmpty()) {
            return false
        }
        currentBins = bins
        window = range
        binState.limitSec = range.last
        currentNight = night
        offset = offsetByNight[night] ?: 0
        cursor = range.first
        markSec = range.first
        lastPlanName = null
        startMark = null
        currentTarget = null
        binState.meridianFlipSec = null
        currentReservations = if (reservations.isEmpty()) emptyList() else reservations.filter { it.nightIndex == night }
        // Long.MAX_VALUE means no further reservation tonight. availableSec tests for that value.
        nextDeadline = nextReservationStart()
        return true
    }

    private fun nextReservationStart(): Long {
        val w = reservations.getOrNull(reservationIdx)
        return if (w != null && w.nightIndex == currentNight) w.start else Long.MAX_VALUE
    }

    private fun applyReservation(w: NightWindow) {
        val target = w.reservation.host!!
        // The last slot is used as the slew origin only when it starts at or after this window's
        // end. Otherwise the slew is estimated with no origin target.
        val last = slots.lastOrNull()?.takeIf { it.startEpochSec >= w.end }?.target
        // The slew is capped at the window length so the RESERVED slot's duration never goes
        // negative.
        val tslew = minOf(estimateSlew(last, target), w.length)
        slots.add(ScheduleSlot(SlotType.SLEW, target, null, w.start, tslew.toInt()))
        slots.add(ScheduleSlot(SlotType.RESERVED, target, null, w.start + tslew, (w.length - tslew).toInt()))
        reservationIdx++
    }

    private fun advanceReservation() {
        val w = reservations[reservationIdx]
        applyReservation(w)
        // The cursor jumps to the release time but never moves backwards.
        cursor = maxOf(cursor, w.end)
        currentTarget = null
        // Records the filter the reservation leaves in place, so the next exposure's filter-change
        // check starts from it.
        lastPlanName = session.visitFilterName(w)?.let { FilterType(it) }
        nextDeadline = nextReservationStart()
    }

    // --------------------------------------------------------------- schedulable bins

    // Free seconds of [bin] given this night's reservations.
    private fun budget(bin: BinInfo): Long = freeSecondsIn(bin, currentReservations)

    // Free (schedulable) seconds within the bin's interval given the reservations.
    private fun freeSecondsIn(bin: BinInfo, reservations: List<NightWindow>): Long {
        if (reservations.isEmpty()) return stepSize
        val s = bin.epochSec
        var reserved = 0L
        for (r in reservations) reserved += r.overlapSeconds(s, s + stepSize)
        // Overlaps are summed and the result is floored at zero. With a step of 300 and overlaps
        // of 120 and 60, 120 seconds remain free.
        return maxOf(stepSize - reserved, 0L)
    }

    /** True while the cursor is still inside the night window. */
    fun hasRemaining(): Boolean = cursor < window.last

    // ----------------------------------------------------------------- slot emission

    fun windowStart(): Long = window.first

    /** Advance to the next bin, or straight to the next reservation window. */
    fun advanceOrJump() {
        val candidate = cursor + stepSize
        // When the next step would reach the deadline, the reservation is emitted and the cursor
        // moves to its release time instead.
        if (candidate < nextDeadline) {
            cursor = candidate
        } else {
            advanceReservation()
        }
    }

    fun advanceTo(sec: Long) {
        // Several reservations can be passed in a single jump.
        while (sec >= nextDeadline) {
            advanceReservation()
        }
        if (sec > cursor) {
            cursor = sec
        }
    }

    /** Finish the schedule, emitting any reservations not yet reached. */
    fun finish(): Schedule {
        while (reservationIdx < reservations.size) {
            applyReservation(reservations[reservationIdx])
        }
        return Schedule(slots.toList())
    }

    fun slots(): List<ScheduleSlot> = slots
    /** Copy of the remaining weight per imaging block. */
    fun labels(): Map<ImagingBlock, Double> = labelWeights.toMap()

    /** Remaining weight of the block for [target] and [plan]. */
    override fun estimateCost(target: Target, plan: FilterPlan): Double =
        labelWeights[labelByTargetPlan[target to plan]!!] ?: 0.0

    /**
     * Frames of a moon-restricted [plan] for [target] still available from [deltaSec] past
     * the cursor; 0 when there is no mask or the current bin lies inside the plan's window.
     */
    override fun estimateCostAfter(target: Target, plan: FilterPlan, deltaSec: Long): Double {
        if (!hasMoonMasks) return 0.0
        val mask = moonMasks[target]?.get(plan) ?: return 0.0
        // Masks are indexed over the bins of all nights, so the night's offset is added to the
        // local bin index.
        if (mask.inWindow[offset + frameIndex(cursor)]) {
            return 0.0
        }
        val framesAhead = (cursor + deltaSec - window.first) / stepSize
        // Past the night's last bin the index is clamped to offset + currentBins.size. That index
        // is the next night's first bin, or the trailing zero when this is the last night. With
        // window.first=1000, cursor=1600, deltaSec=300 and stepSize=300, framesAhead is 3.
        return mask.framesFrom[offset + if (framesAhead < currentBins.size) framesAhead.toInt() else currentBins.size]
    }

    fun binAt(sec: Long): Pair<Int, BinInfo> {
        val idx = frameIndex(sec)
        return Pair(offset + idx, currentBins[idx])
    }

    private fun frameIndex(sec: Long): Int =
        (((sec - window.first) / stepSize).toInt()).coerceIn(0, currentBins.size - 1)

    // ============================================================ Timing

    /**
     * Whether [target] still fits: true when its remaining weighted time is within its
     * minimum imaging time, or when its contiguous availability from the cursor covers it.
     */
    fun hasEnoughTime(target: Target): Boolean {
        val requiredSec = target.minimumImagingTimeMinutes * 60L
        // Weighted remaining seconds at or below the minimum imaging time count as fitting,
        // whatever the availability.
        if (remainingWeight(target) <= requiredSec) {
            return true
        }
        return availableSec(target, frameIndex(cursor)) >= requiredSec
    }

    fun lastTarget(): Target? =
        slots.lastOrNull()?.takeIf { it.startEpochSec >= window.first }?.target

    /** Slew duration estimate from [from] to [to]. */
    fun estimateSlew(from: Target?, to: Target): Long =
        adjustForTarget(slewCenterSec, from, to)

    /**
     * Whether the shortest slew to any of [targets], plus the autofocus time when autofocus
     * follows a slew, fits before the window ends.
     */
    fun estimateSlewTo(targets: List<Target>): Boolean {
        val last = lastTarget()
        // With an empty target list, slewCenterSec is assumed.
        val minSlew = targets.minOfOrNull { estimateSlew(last, it) } ?: slewCenterSec
        val cooldown = if (criteria.autofocusAfterSlew) cooldownSec else 0L
        return cursor + minSlew + cooldown < window.last
    }

    /** Total planned subframes of [target]'s allowed plans. */
    fun plannedSubframes(target: Target): Double =
        target.filters.sumOf { plan -> if (matchesRules(plan)) plan.exposureCount else 0 }.toDouble()

    /**
     * Remaining weighted seconds for [target]: over its allowed plans, the remaining
     * weight (floored at 0) times the plan's seconds.
     */
    fun remainingWeight(target: Target): Double =
        target.filters.sumOf { plan ->
            if (!matchesRules(plan)) 0.0 else {
                val block = labelByTargetPlan[target to plan]!!
                (labelWeights[block] ?: 0.0).coerceAtLeast(0.0) * plan.exposureSeconds
            }
        }

    /** Contiguous available seconds for [target] from the cursor's bin. */
    fun availableFromCursor(target: Target): Long = availableSec(target, frameIndex(cursor))

    private fun availableSec(target: Target, fromIndex: Int): Long {
        var count = 0
        for (i in fromIndex until currentBins.size) {
            if (isFilterAvailable(target, currentBins[i])) count++ else break
        }
        val contiguous = count * stepSize
        // Contiguous availability is further capped by the seconds left until the next reservation
        // starts.
        return if (nextDeadline == Long.MAX_VALUE) contiguous
        else minOf(contiguous, (nextDeadline - cursor).coerceAtLeast(0L))
    }

    // ===================================================================== bin filtering

    private fun isFilterAvailable(target: Target, bin: BinInfo): Boolean =
        target.filters.any { plan ->
            val block = labelByTargetPlan[target to plan]!!
            (labelWeights[block] ?: 0.0) > 0.5 && block in bin.validBlocks
        }

    /** Targets that have at least one filter with weight > 0.5 in this bin. */
    fun binsFor(bin: BinInfo): List<Target> =
        session.targets.filter { isFilterAvailable(it, bin) }

    /** True when [target] still has weight on some plan in this bin. */
    fun isTargetAvailable(target: Target, bin: BinInfo): Boolean = isFilterAvailable(target, bin)

    /** Seconds of the current night's bins in which [target] is available. */
    fun planFrames(target: Target): Long = if (currentReservations.isEmpty())
        /**
         * Without reservations every available bin is worth a full step. With them, each bin is
         * worth its free seconds.
         */
        currentBins.count { isFilterAvailable(target, it) } * stepSize
    else currentBins.filter { isFilterAvailable(target, it) }.sumOf { budget(it) }

    /** Total seconds of the current night's bins. */
    fun totalFrames(): Long = currentBins.size * stepSize

    /** Seconds from the cursor's bin to the end of the night in which [target] is available. */
    fun scheduledSeconds(target: Target): Long {
        var n = 0L
        for (i in frameIndex(cursor) until currentBins.size) {
            if (isFilterAvailable(target, currentBins[i])) n += if (currentReservations.isEmpty()) 1L else budget(currentBins[i])
        }
        // n counts bins when there are no reservations and seconds otherwise, so only the first
        // case is scaled here.
        return if (currentReservations.isEmpty()) n * stepSize else n
    }

    /** Bins before the next deadline that [target] can still use from the cursor. */
    fun upcomingBins(target: Target): List<BinInfo> {
        val out = ArrayList<BinInfo>()
        for (i in frameIndex(cursor) until currentBins.size) {
            val b = currentBins[i]
            // Stops at the first bin that is unavailable or that starts at or after the next
            // deadline.
            if (!isFilterAvailable(target, b) || b.epochSec >= nextDeadline) break
            out.add(b)
        }
        return out
    }

    /**
     * Trial placement: slew to [target] (with autofocus when configured), then run
     * [chooseAndPlace]. When no exposure is placed, the schedule, weights and timing
     * state are rolled back and false is returned.
     */
    fun canPlace(target: Target, plans: List<FilterPlan>?, chooser: (Int, BinInfo) -> Target?): Boolean {
        // snapshot (restored on failure)
        val snapSlots = slots.size
        // These are copies, so the rollback below can refill the same map instances with clear and
        // putAll.
        val snapLabels = HashMap(labelWeights)
        val snapTargetWeights = newIdentityMap<Target, Double>().also { it.putAll(targetWeights) }
        val snapMark = markSec
        val snapLabel = lastPlanName
        val snapStart = startMark
        val snapCursor = cursor
        val last = lastTarget()
        val slew = estimateSlew(last, target)
        // Returning here is safe without a rollback because nothing has been changed yet. The slew
        // plus the optional autofocus must end by the next reservation start.
        if (cursor + slew + (if (criteria.autofocusAfterSlew) baseline else 0L) > nextDeadline) return false
        // A different target starts without the previous target's start mark.
        if (last !== target) startMark = null
        slots.add(ScheduleSlot(SlotType.SLEW, target, null, cursor, slew.toInt()))
        cursor += slew
        if (criteria.autofocusAfterSlew) {
            slots.add(ScheduleSlot(SlotType.AUTOFOCUS, target, null, cursor, baseline.toInt()))
            cursor += baseline
            markSec = cursor
            lastPlanName = null
        }
        currentTarget = target
        currentPlans = plans ?: target.filters
        // Track marks apply only to targets that have a motion entry.
        binState.trackMarks = hasFilterTargets && target in filterTargets
        planIdx = 0
        planCounts = currentPlans.associateWithTo(LinkedHashMap()) { 0 }
        runCount = 0
        selector.initialize(currentPlans)
        targetStartSec = cursor
        // Taken from the bin the cursor reaches after the slew and autofocus.
        binState.meridianFlipSec = ScheduleDecoder.DecoderHelpers.timeToMeridian(target, binAt(cursor).second)

        if (chooseAndPlace(chooser)) return true

        // restore
        while (slots.size > snapSlots) slots.removeAt(slots.lastIndex)
        labelWeights.clear(); labelWeights.putAll(snapLabels)
        targetWeights.clear(); targetWeights.putAll(snapTargetWeights)
        markSec = snapMark
        lastPlanName = snapLabel
        startMark = snapStart
        currentTarget = null
        cursor = snapCursor
        return false
    }

    /** Clears the current target. */
    fun resetTarget() {
        currentTarget = null
    }

    /**
     * Places the current target's next exposure. The plan is kept while its run is
     * shorter than the per-filter count, otherwise [selector] picks among the available
     * plans. Recenter, meridian-flip, autofocus and dither actions are emitted as slots
     * on the way. Returns false when [chooser] prefers another target after the minimum
     * imaging time, the bin limit is reached, no plan is available or time runs out.
     */
    fun chooseAndPlace(chooser: (Int, BinInfo) -> Target?): Boolean {
        while (cursor < effectiveLimit) {
            val target = currentTarget!!
            val (binIdx, bin) = binAt(cursor)
            // binIdx is global across nights, so limit caps the total number of bins used, not the
            // bins of one night.
            if (binIdx >= limit) {
                return false
            }
            // The chooser is consulted only after the minimum imaging time. If it prefers another
            // target, this target stops here.
            if (cursor - targetStartSec >= target.minimumImagingTimeMinutes * 60L && chooser(binIdx, bin) != target) {
                return false
            }
            val plan = currentPlans.getOrNull(planIdx)
            val block = plan?.let { labelByTargetPlan[target to it] }
            val avail = block != null && (labelWeights[block] ?: 0.0) > 0.5 && bin.validBlocks.contains(block)
            // A run of 1 to minExposuresBeforeFilterChange-1 keeps the current plan if it is still
            // usable. A run of 0 always asks the selector. With a minimum of 1 or less the range
            // is empty, so every exposure is a fresh choice.
            val keepPlan = avail && runCount in 1 until criteria.minExposuresBeforeFilterChange
            val (choice, multiple) = if (keepPlan) {
                IndexedValue(planIdx, plan!!) to false
            } else {
                val candidates = currentPlans.withIndex().filter { (_, p) ->
                    val candidateBlock = labelByTargetPlan[target to p]!!
                    (labelWeights[candidateBlock] ?: 0.0) > 0.5 && bin.validBlocks.contains(candidateBlock)
                }
                if (candidates.isEmpty()) {
                    return false
                }
                // The second value records whether there was a real choice. onPlanSelected is only
                // fed choices made among two or more candidates.
                selector.selectNext(candidates, bin, target, this) to (candidates.size > 1)
            }
            val index = choice.index
            val chosenPlan = choice.value
            val chosenBlock = labelByTargetPlan[target to chosenPlan]!!
            val exposureSec = chosenPlan.exposureSeconds

            // The action check may move the exposure to a later bin (after a recenter).
            var imagingBin = bin
            // The callback may move the exposure to a later bin. It accepts that bin only if it
            // lies within limit and still allows the chosen block.
            val action = binState.nextAction(chosenPlan) { at ->
                val (nextIdx, nextBin) = binAt(at)
                imagingBin = nextBin
                nextIdx < limit && nextBin.validBlocks.contains(chosenBlock)
            }
            when (action) {
                ScheduledSlot.NONE -> {}
                ScheduledSlot.END -> return false
                ScheduledSlot.RECENTER -> {
                    slots.add(ScheduleSlot(SlotType.RECENTER, target, null, binState.lastActionStart,
                        binState.lastActionDuration.toInt()))
                }
                ScheduledSlot.MERIDIAN_FLIP, ScheduledSlot.AUTOFOCUS, ScheduledSlot.DITHER -> {
                    slots.add(ScheduleSlot(action.slotType!!, target, null, binState.lastActionStart,
                        binState.lastActionDuration.toInt()))
                    if (cursor >= effectiveLimit) {
                        return false
                    }
                    // The action slot has been emitted and the cursor, which is shared with
                    // binState, may have moved. The loop re-evaluates bin, limit and plan from the
                    // start.
                    continue
                }
            }

            val altLimit = altLimitSec
            // The whole exposure must end before the altitude limit and before the next
            // reservation starts.
            if (altLimit != null && cursor + exposureSec > altLimit) {
                return false
            }
            if (cursor + exposureSec > nextDeadline) {
                return false
            }
            // Each frame is debited by its clear-sky fraction. At 40% cloud, 0.6 is subtracted
            // from the block's weight.
            val frameWeight = imagingBin.cloudCoverPct?.let { 1.0 - it / 100.0 } ?: 1.0
            labelWeights[chosenBlock] = (labelWeights[chosenBlock] ?: 0.0) - frameWeight
            targetWeights[target] = (targetWeights[target] ?: 0.0) + exposureSec
            addImagingSlot(chosenBlock, target, imagingBin, cursor, exposureSec, frameWeight)
            if (multiple) {
                selector.onPlanSelected(index)
            }
            // With a minimum of 3, a plan runs 1, 2, 3. On the third exposure the run resets to 0
            // and planIdx moves to the next plan, wrapping to 0 after the last.
            runCount = if (index == planIdx) runCount + 1 else 1
            if (runCount >= criteria.minExposuresBeforeFilterChange) {
                runCount = 0
                planIdx = (index + 1) % currentPlans.size
            } else {
                planIdx = index
            }
            binState.recordPlan(chosenPlan)
            return true
        }
        return false
    }

    /** Appends one exposure, merging it into the previous imaging slot when it continues it. */
    private fun addImagingSlot(
        block: ImagingBlock,
        target: Target,
        bin: BinInfo,
        startSec: Long,
        durationSec: Int,
        frameWeight: Double,
    ) {
        // Altitude is taken at the exposure's midpoint.
        val midSec = startSec + durationSec / 2L
        val altitude = HorizonCalculator.altitudeOf(
            positions.raDegAt(target, midSec),
            positions.decDegAt(target, midSec),
            session.location,
            midSec,
        )
        // A missing separation is treated as 180 degrees.
        val moonSeparation = bin.moonSeparationDeg[block] ?: 180.0
        val moonScore = 1.0 - MoonPosition.moonlightContribution(bin.moonIllumination, bin.moonAltDeg, moonSeparation)
        val last = slots.lastOrNull()
        // Merging requires the same block and a start exactly at the previous slot's end.
        if (last != null && last.type == SlotType.IMAGING && last.block == block && last.endEpochSec == startSec) {
            val frames = last.numSubframes + 1
            slots[slots.lastIndex] = last.copy(
                durationSeconds = last.durationSeconds + durationSec,
                numSubframes = frames,
                expectedSubframes = last.expectedSubframes + frameWeight,
                skyDarkness = (last.skyDarkness * last.numSubframes + moonScore) / frames,
            )
        } else {
            // A new slot records the first frame's sky conditions. Merged frames only add
            // duration, count, weight and moon score.
            slots.add(
                ScheduleSlot(
                    SlotType.IMAGING, target, block, startSec, durationSec, 1, frameWeight, altitude,
                    Airmass.airmass(altitude), bin.seeingForecast, bin.transparencyForecast, bin.cloudCoverPct, moonScore,
                    bin.isAstronomicallyDark, bin.moonAltDeg, bin.moonIllumination,
                ),
            )
        }
    }

    // ---------------------------------------------------------------- helpers

    private fun collectSharedTargets(): Set<Target> {
        val shared = Collections.newSetFromMap(newIdentityMap<Target, Boolean>())
        session.targets.groupBy { indexer.indexOf(it) }.values
            .filter { it.size > 1 }
            .forEach { group -> shared.addAll(group) }
        return shared
    }

    /**
     * Moon masks over the bins of all nights: per (target, plan) whose filter has a moon
     * rule, the bins inside the rule window plus suffix sums of the frames they allow.
     */
    private fun buildMoonMasks(): Map<Target, Map<FilterPlan, WindowMask>> {
        val rules = preferenceRules.filter { it.condition == PreferenceCondition.MOON }
        if (rules.isEmpty()) return emptyMap()
        val restrictedBlocks = session.lockRuns.filter { block ->
            rules.any { rule -> rule.preferredFilters.any { FilterType.matches(it, block.filterPlan.filter) } }
        }
        if (restrictedBlocks.isEmpty()) return emptyMap()
        val allBins = ArrayList<BinInfo>()
        // Bins are concatenated in night order so the indices match offsetByNight.
        for (i in 0 until session.twilightRanges.size) {
            binsByNight[i]?.let { allBins.addAll(it) }
        }
        val binCount = allBins.size
        val binConditions = allBins.map { it.toConditions() }
        // Evaluate each filter's moon rules once for all bins.
        val filterMasks = restrictedBlocks.map { it.filterPlan.filter }.distinct().associateWith { ft ->
            val matching = rules.filter { rule -> rule.preferredFilters.any { FilterType.matches(it, ft) } }
            BooleanArray(binCount) { bi ->
                matching.any { rule -> isSatisfied(rule, binConditions[bi]) }
            }
        }
        val byNight = reservations.groupBy { it.nightIndex }
        // Free seconds per bin after that night's reservations.
        val binBudgets = LongArray(binCount) { bi ->
            freeSecondsIn(allBins[bi], byNight[allBins[bi].nightIdx] ?: emptyList())
        }
        val result = newIdentityMap<Target, MutableMap<FilterPlan, WindowMask>>()
        for (block in restrictedBlocks) {
            val moonOk = filterMasks.getValue(block.filterPlan.filter)
            val inWindow = BooleanArray(binCount)
            val framesFrom = DoubleArray(binCount + 1)
            // Backward pass for suffix sums.
            for (bi in binCount - 1 downTo 0) {
                val b = allBins[bi]
                inWindow[bi] = moonOk[bi] && b.validBlocks.contains(block)
                framesFrom[bi] = framesFrom[bi + 1] + if (inWindow[bi]) {
                    val factor = b.cloudCoverPct?.let { 1.0 - it / 100.0 } ?: 1.0
                    // For example, 300 free seconds at 20% cloud with 60-second exposures give 4.0
                    // frames.
                    binBudgets[bi].toDouble() * factor / block.filterPlan.exposureSeconds
                } else {
                    0.0
                }
            }
            // Blocks with no bin in the window get no mask, so hasMoonMasks can be false even when
            // moon rules exist.
            if (inWindow.any { it }) {
                result.getOrPut(block.target) { newIdentityMap() }[block.filterPlan] = WindowMask(inWindow, framesFrom)
            }
        }
        return result
    }

    private class WindowMask(
        val inWindow: BooleanArray,   // per-bin: inside the moon window and valid for the block
        val framesFrom: DoubleArray,    // suffix-sum: frames available from bin i onward
    )
}
