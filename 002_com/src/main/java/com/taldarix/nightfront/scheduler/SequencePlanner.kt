package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.astro.Airmass
import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.ImagingBlock
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.LockRun
import com.taldarix.nightfront.model.NightWindow
import com.taldarix.nightfront.model.ScheduleSlot
import com.taldarix.nightfront.model.SlotType
import com.taldarix.nightfront.model.Target
import kotlin.math.min

/**
 * The fixed Visit-tier imaging sequence of a visit reservation.
 *
 * A closed run of exactly one target: time advances on a single overhead
 * clock; imaging slots pick the next exposure in the fixed round-robin
 * [VisitCycle.filterSequence] starting at `visitStartPhase`; dead time
 * (autofocus, meridian flips, mid-run dithers and recenters) is inserted
 * around it, at most one such event per loop pass.
 *
 * The loop is bounded by the run duration: each scheduled item consumes
 * clock time, or the loop ends via the explicit termination guards.
 */
internal object SequencePlanner {

    /** Entry point: null when the window is not a feasible Visit-tier sequence. */
    fun planSequence(window: NightWindow, session: ImagingSession): LockRun? {
        val blocks = window.reservation
        if (blocks.kind != "visit") return null
        val target = blocks.host ?: return null
        val cycle = blocks.visitCycle ?: return null
        val plans = blocks.filterPlans ?: return null
        // A zero totalCount would make the floorMod below divide by zero. Each filter plan must
        // pair with exactly one cycle unit.
        if (cycle.totalCount == 0 || plans.size != cycle.units.size) return null
        val criteria = session.criteria
        val start = window.startEpochSec
        val end = window.endEpochSec
        // One imaging block per filter plan.
        val planBlocks = Array(plans.size) { ImagingBlock(target, plans[it], -1) }
        val slots: MutableList<ScheduleSlot> = mutableListOf()

        // 1. Slew in: center + optional rotate, one overhead, slewCap-bounded.
        val slewSec = min(
            adjustForTarget((criteria.slewCenterRotateMinutes * 60).toLong(), null, target),
            window.slewCapSec,
        )
        slots += ScheduleSlot(
            type = SlotType.SLEW,
            target = target,
            block = null,
            startEpochSec = window.startEpochSec,
            durationSeconds = slewSec.toInt(),
        )

        val pace = BinState(criteria, session.recenterSeconds)
        pace.limitSec = end // Visit clock: the whole window, no nightLimit throttle
        pace.nextDeadline = end // and no terminal reserve — keep imaging to the end
        pace.cursor = start + slewSec
        // The passage timer starts at the window start, so slew time counts toward maxRunSec
        // unless the settle autofocus resets it.
        pace.referenceTime = start

        // 2. Imaging start preparation: the automatic settle autofocus.
        if (criteria.autofocusAfterSlew) {
            // A visit that cannot even fit its settle autofocus is treated as infeasible rather
            // than planned without it.
            if (pace.cursor + pace.cooldownSec > end) return null
            slots += ScheduleSlot(
                type = SlotType.AUTOFOCUS,
                target = target,
                block = null,
                startEpochSec = pace.cursor.toLong(),
                durationSeconds = pace.cooldownSec.toInt(),
            )
            pace.cursor += pace.cooldownSec
            pace.referenceTime = pace.cursor
            // With no previous filter, the first frame never counts as a filter switch.
            pace.lastPlanName = null
        }

        // Recenters are considered only when the target has an id with a matching motion;
        // otherwise trackMarks stays false and no RECENTER is emitted.
        pace.trackMarks = target.targetId != null &&
            session.motions.any { it.targetId == target.targetId }
        pace.roundSize = cycle.totalCount
        pace.capped = plans.any { it.count > 0 }
        pace.planCounts = plans.associateWith { 0 }
        // The first flip mark is derived from the cursor after slew and autofocus, not from the
        // window start.
        pace.pendingMark = nextAlignedTime(target, pace.cursor, window.alignBaseSec, session)

        // 3. Imaging.
        var roundIdx = Math.floorMod(blocks.visitStartPhase.toLong(), cycle.totalCount.toLong())
        loop@ while (pace.cursor < pace.effectiveLimit) {
            // floorMod keeps a negative or large start phase in range, e.g. totalCount 4 and phase
            // -1 give index 3.
            val planIndex = cycle.filterSequence[Math.floorMod(roundIdx, cycle.totalCount.toLong()).toInt()]
            val plan = plans[planIndex]
            val mark = pace.pendingMark
            // MERIDIAN FLIP when the next frame would cross the pending mark.
            if (mark != null && pace.cursor < mark && pace.cursor + plan.durationSeconds >= mark) {
                // The flip must fit before nextDeadline, which here is the window end, or imaging
                // stops.
                if (pace.cursor + pace.minSpanSec > pace.nextDeadline) break@loop
                pace.reset()
                slots += ScheduleSlot(
                    type = SlotType.MERIDIAN_FLIP,
                    target = target,
                    block = null,
                    startEpochSec = pace.prevCursor.toLong(),
                    durationSeconds = pace.lastStep.toInt(),
                )
                // Dead-time events continue without advancing roundIdx, so the same filter
                // position is retried after them.
                if (pace.cursor >= pace.effectiveLimit) break@loop
                continue
            }
            // Only in fixed order, and only after a known previous filter, does a different filter
            // force a refocus.
            val filterSwitch =
                pace.fixedOrder && pace.lastPlanName != null &&
                    !(pace.lastPlanName?.let { FilterType.isSameFilter(plan.filterName, it) } ?: false)
            val passageDue = pace.allowSplit && (pace.cursor - pace.referenceTime) >= pace.maxRunSec
            if (filterSwitch || passageDue) {
                if (pace.cursor + pace.cooldownSec > pace.nextDeadline) break@loop
                pace.advanceCursor(pace.cooldownSec)
                pace.referenceTime = pace.cursor
                // The upcoming filter is recorded now, so the next pass does not see the same
                // switch again.
                pace.lastPlanName = plan.filterName
                slots += ScheduleSlot(
                    type = SlotType.AUTOFOCUS,
                    target = target,
                    block = null,
                    startEpochSec = pace.prevCursor.toLong(),
                    durationSeconds = pace.lastStep.toInt(),
                )
                if (pace.cursor >= pace.effectiveLimit) break@loop
                continue
            }
            // RECENTER once the recenter interval has elapsed since the last mark.
            var recentered = false
            if (pace.trackMarks) {
                val base = pace.startMark
                // A blocked plan adds the dither cost it would otherwise incur, so a recenter can
                // take the dither's place.
                if (base != null &&
                    (pace.cursor + (if (pace.isPlanBlocked(plan)) pace.maxSpanSec else 0L)) - base >=
                    pace.recenterIntervalSec
                ) {
                    val postEnd = pace.cursor + pace.rateLimitSec // the recenter's clock cost
                    // The flip test includes the recenter's own cost; a flip that the recenter
                    // would push into the next frame is taken first.
                    if (mark != null && pace.cursor < mark && postEnd + plan.durationSeconds >= mark) {
                        if (pace.cursor + pace.minSpanSec > pace.nextDeadline) break@loop
                        pace.reset()
                        slots += ScheduleSlot(
                            type = SlotType.MERIDIAN_FLIP,
                            target = target,
                            block = null,
                            startEpochSec = pace.prevCursor.toLong(),
                            durationSeconds = pace.lastStep.toInt(),
                        )
                        if (pace.cursor >= pace.effectiveLimit) break@loop
                        continue // re-evaluate this slot after the flip
                    }
                    if (postEnd >= pace.effectiveLimit) break@loop
                    if (!(start <= postEnd && postEnd < end)) break@loop
                    val alt = pace.altLimitSec
                    if (alt != null && postEnd + plan.durationSeconds > alt) break@loop
                    if (postEnd + plan.durationSeconds > pace.nextDeadline) break@loop
                    pace.advanceCursor(pace.rateLimitSec)
                    // A recenter also clears plan counts, startMark and the round count, so no
                    // dither follows on the same pass.
                    pace.resetPlanCounts()
                    pace.startMark = null
                    if (pace.roundSize > 0) pace.roundCount = 0
                    slots += ScheduleSlot(
                        type = SlotType.RECENTER,
                        target = target,
                        block = null,
                        startEpochSec = pace.prevCursor.toLong(),
                        durationSeconds = pace.lastStep.toInt(),
                    )
                    recentered = true
                }
            }
            // Mid-run dither when the plan is over its caps.
            if (!recentered && pace.isPlanBlocked(plan)) {
                if (pace.cursor + pace.maxSpanSec > pace.nextDeadline) break@loop
                pace.advanceCursor(pace.maxSpanSec)
                pace.resetPlanCounts()
                if (pace.roundSize > 0) pace.roundCount = 0
                slots += ScheduleSlot(
                    type = SlotType.DITHER,
                    target = target,
                    block = null,
                    startEpochSec = pace.prevCursor.toLong(),
                    durationSeconds = pace.lastStep.toInt(),
                )
                if (pace.cursor >= pace.effectiveLimit) break@loop
                continue
            }
            // Image only if the frame still fits before the window end.
            if (pace.cursor + plan.durationSeconds > end) break
            addImagingSlot(slots, planBlocks[planIndex], target, pace.cursor, plan.durationSeconds, session)
            pace.recordPlan(plan)
            // Only an imaging frame advances the round-robin position.
            roundIdx++
        }
        // The run starts at its first imaging frame, not at the slew; no imaging means no run.
        val first = slots.firstOrNull { it.isImaging } ?: return null
        return LockRun(target = target, slots = slots, startEpochSec = first.startEpochSec)
    }

    /** The cursor floored to a whole multiple of the session's alignment span
     *  from `baseSec`, shifted by the target's hour angle at that time. */
    private fun nextAlignedTime(target: Target, cursor: Long, baseSec: Long, session: ImagingSession): Long {
        val span = session.latestLockRunEnd()
        val delta = cursor - baseSec
        // Long division truncates toward zero, so span must be non-zero. For example, base 1000,
        // span 600 and cursor 2300 give 1000 + 2*600 = 2200.
        val alignedSec = baseSec + delta / span * span
        val hourAngle = HorizonCalculator.signedHourAngle(
            session.schedule.raDegAt(target, alignedSec),
            session.location,
            alignedSec,
        )
        return ScheduleDecoder.subtractScaled(alignedSec, hourAngle)
    }

    /** Extends the open run when contiguous and of the same block;
     *  otherwise starts a new run. Alt/airmass sampled once. */
    private fun addImagingSlot(
        slots: MutableList<ScheduleSlot>,
        block: ImagingBlock,
        target: Target,
        startEpochSec: Long,
        durationSeconds: Int,
        session: ImagingSession,
    ) {
        val last = slots.lastOrNull()
        // Frames merge only on exact contiguity (end equals start) with the identical block; the
        // merged slot keeps the first frame's altitude and airmass.
        if (last != null && last.type == SlotType.IMAGING && last.block == block &&
            last.endEpochSec == startEpochSec
        ) {
            slots[slots.lastIndex] = last.copy(
                durationSeconds = last.durationSeconds + durationSeconds,
                numSubframes = last.numSubframes + 1,
                expectedSubframes = last.expectedSubframes + 1.0,
            )
            return
        }
        // Integer midpoint: a 301 s frame is sampled 150 s after its start.
        val midEpochSec = startEpochSec + durationSeconds / 2
        val ra = session.schedule.raDegAt(target, midEpochSec)
        val dec = session.schedule.decDegAt(target, midEpochSec)
        val altDeg = HorizonCalculator.altitudeOf(ra, dec, session.location, midEpochSec)
        slots += ScheduleSlot(
            type = SlotType.IMAGING,
            target = target,
            block = block,
            startEpochSec = startEpochSec,
            durationSeconds = durationSeconds,
            numSubframes = 1,
            expectedSubframes = 1.0,
            altitudeDeg = altDeg,
            airmass = Airmass.airmass(altDeg),
        )
    }
}
