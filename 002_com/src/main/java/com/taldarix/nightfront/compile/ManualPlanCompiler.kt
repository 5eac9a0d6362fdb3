/*
 * Groups a manual plan's blocks by the night range that contains each block's start. It then
 * drives one shared SequenceScheduler through the ranges in ascending order, so each block's pass
 * starts from the frontier the previous pass left. For each block it checks the target, filters,
 * duration, overlap, demand and sampled feasibility. It then fills the block with the scheduler
 * capped at the block end and records the span of slots it emitted. Rejected blocks get an
 * all-zero diagnostic. The result pairs the scheduler's finished schedule with diagnostics keyed
 * by block id, so a repeated id replaces the earlier entry.
 */
package com.taldarix.nightfront.compile

import com.taldarix.nightfront.model.ImagingBlock
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.plan.ManualBlock
import com.taldarix.nightfront.model.plan.ManualPlan
import com.taldarix.nightfront.scheduler.BinInfo
import com.taldarix.nightfront.scheduler.ScheduleDecoder
import com.taldarix.nightfront.scheduler.SchedulePlanner
import com.taldarix.nightfront.scheduler.SequenceScheduler

/**
 * Compiles a [ManualPlan] against a session into a [CompiledManualPlan],
 * running a [SequenceScheduler] pass one manual block at a time.
 */
object ManualPlanCompiler {

    fun compile(
        plan: ManualPlan,
        session: ImagingSession,
        bins: List<BinInfo>,
        switchedOff: Set<String>,
    ): CompiledManualPlan {
        val scheduler = SequenceScheduler(session, bins, excludedNames = switchedOff)
        val diagnostics = LinkedHashMap<String, ManualBlockDiagnostic>()

        // Sorting once makes the range index passed to beginNight equal the byRange key. If ranges
        // overlap, indexOfFirst credits a block to the earliest-starting one.
        val sortedRanges = session.twilightRanges.sortedBy { it.first }
        val targetsByName = session.targets.associateBy { it.displayName }
        val quantizeSec = ScheduleDecoder.getStepSize(session)

        // Attribute each block to the night range containing its start. A
        // block starting outside every range ends outside the night and is
        // rejected whole.
        val byRange = LinkedHashMap<Int, MutableList<ManualBlock>>()
        // Blocks are sorted by start, so each range's list runs in time order and every pass sees
        // the frontier left by the block that starts before it.
        for (block in plan.blocks.sortedBy { it.startEpochSec }) {
            val index = sortedRanges.indexOfFirst { block.startEpochSec in it }
            byRange.getOrPut(index) { mutableListOf() }.add(block)
        }
        // Key -1 is what indexOfFirst yields when no range contains the start.
        byRange[-1]?.forEach {
            diagnostics[it.id] = rejectedDiagnostic(it, listOf(BlockWarning.ENDS_OUTSIDE_NIGHT))
        }

        for ((rangeIndex, range) in sortedRanges.withIndex()) {
            // A range with no blocks is skipped without calling beginNight.
            val blocks = byRange[rangeIndex] ?: continue
            if (!scheduler.beginNight(rangeIndex, range)) {
                // Infeasible range: every block starting here is rejected whole.
                for (block in blocks) {
                    diagnostics[block.id] =
                        rejectedDiagnostic(block, listOf(BlockWarning.FULLY_INFEASIBLE))
                }
                continue
            }
            for (block in blocks) {
                diagnostics[block.id] =
                    evaluateBlock(block, scheduler, range, targetsByName, quantizeSec, switchedOff, session)
                        .let {
                            // The reservation check runs after evaluation, so a block inside a
                            // wall has still run its pass and may have emitted slots.
                            if (session.reservationPlan.wallAt(block.startEpochSec, block.endEpochSec) == null)
                                it
                            else it.copy(warnings = (it.warnings + BlockWarning.INSIDE_RESERVATION).distinct())
                        }
            }
        }

        return CompiledManualPlan(scheduler.finish(), diagnostics)
    }

    /** One block = one pass against the shared running frontier. */
    private fun evaluateBlock(
        block: ManualBlock,
        scheduler: SequenceScheduler,
        range: LongRange,
        targetsByName: Map<String, Target>,
        quantizeSec: Long,
        switchedOff: Set<String>,
        session: ImagingSession,
    ): ManualBlockDiagnostic {
        val warnings = mutableListOf<BlockWarning>()

        // An unknown target returns before advanceTo, which leaves the frontier untouched.
        val target = targetsByName[block.targetName]
            ?: return rejectedDiagnostic(block, listOf(BlockWarning.UNKNOWN_TARGET))
        // Null filterNames means all of the target's filters. Unmatched names are dropped and
        // flagged: ["Ha","X"] on a target with only Ha resolves to [Ha] with UNKNOWN_FILTER. If no
        // name matches, the empty list makes wanted empty, and the block emits nothing.
        val reqFilters = block.filterNames?.let { names ->
            val resolved = names.mapNotNull { n -> target.filters.find { it.filter.name == n } }
            if (resolved.size != names.size) warnings += BlockWarning.UNKNOWN_FILTER
            resolved
        }

        // With a 30-minute minimum (1800 s), a 1500 s block is flagged but still scheduled.
        if (block.durationSec < target.minimumImagingTimeMinutes * 60L)
            warnings += BlockWarning.BELOW_TARGET_MINIMUM
        val blockEnd = block.endEpochSec
        if (blockEnd > range.last) warnings += BlockWarning.ENDS_OUTSIDE_NIGHT

        scheduler.advanceTo(block.startEpochSec)
        // A cursor still past the start after advanceTo means earlier slots run into this block.
        if (scheduler.cursor > block.startEpochSec) warnings += BlockWarning.OVERLAPS_PREVIOUS

        // Slots appended from here on belong to this block.
        val slotMark = scheduler.slots.size
        // Taken before any slot is placed, so it shows demand as it stood at the pass start.
        val remainingAtStart = scheduler.labels()
        val wanted = reqFilters ?: target.filters

        when {
            wanted.isEmpty() -> return buildDiagnostic(block, scheduler, slotMark, remainingAtStart, warnings)
            wanted.all { SchedulePlanner.matchesFilters(it, switchedOff) } -> {
                warnings += BlockWarning.SWITCHED_OFF
                // Every requested filter is switched off: nothing can image
                // for this block.
                return buildDiagnostic(block, scheduler, slotMark, remainingAtStart, warnings)
            }
            else -> {
                // Entries are matched by reference identity on target and filter plan, and a
                // filter with no entry adds 0. A total such as 0.4 falls at or below the 0.5 cut
                // and is flagged.
                val demand = wanted.sumOf { fp ->
                    remainingAtStart.entries
                        .firstOrNull { it.key.target === target && it.key.filterPlan === fp }
                        ?.value ?: 0.0
                }
                if (demand <= 0.5) warnings += BlockWarning.NO_REMAINING_DEMAND
            }
        }

        // Sample the block at each step and count the instants where the
        // target has a valid imaging block for one of the wanted filters.
        var inFeasibleBins = 0
        var totalBins = 0
        var t = block.startEpochSec
        // A 600 s block with a 60 s step samples start, start+60, …, start+540, which is 10
        // samples. totalBins stays 0 only when the end is not after the start.
        while (t < blockEnd) {
            val bin = scheduler.binAt(t).second
            totalBins++
            val validHere = bin.validBlocks.any {
                it.target === target && wanted.any { fp -> fp === it.filterPlan }
            }
            if (validHere) inFeasibleBins++
            t += quantizeSec
        }
        if (totalBins == 0 || inFeasibleBins == 0) warnings += BlockWarning.FULLY_INFEASIBLE
        else if (inFeasibleBins < totalBins) warnings += BlockWarning.PARTIALLY_INFEASIBLE

        // Fill the block with the scheduler limited to the block end.
        scheduler.setLimit(blockEnd)
        try {
            // The selector ignores its arguments and keeps returning the scheduler's current
            // target.
            val select = { _: Int, _: BinInfo -> scheduler.currentTarget }
            if (scheduler.canPlace(target, reqFilters, select)) {
                // Placement continues until the cursor reaches the block end or chooseAndPlace
                // reports that nothing was placed. resetTarget runs only when canPlace accepted
                // the block.
                while (scheduler.cursor < blockEnd && scheduler.chooseAndPlace(select)) {
                }
                scheduler.resetTarget()
            }
        } finally {
            // Clearing the limit in finally stops a thrown placement from leaving later blocks,
            // and finish, capped at this block's end.
            scheduler.setLimit(null)
        }
        // The pass emitted slots but stopped short of the block end, or of
        // the night end if that comes first.
        val frontierEnd = minOf(range.last, blockEnd)
        // Only passes that emitted at least one slot are flagged, so an empty pass never gets
        // RAN_DRY_EARLY.
        if (scheduler.cursor < frontierEnd && scheduler.slots.size > slotMark) {
            warnings += BlockWarning.RAN_DRY_EARLY
        }

        return buildDiagnostic(block, scheduler, slotMark, remainingAtStart, warnings)
    }

    private fun buildDiagnostic(
        block: ManualBlock,
        scheduler: SequenceScheduler,
        slotMark: Int,
        remainingAtStart: Map<ImagingBlock, Double>,
        warnings: List<BlockWarning>,
    ): ManualBlockDiagnostic {
        val emitted = scheduler.slots.subList(slotMark, scheduler.slots.size)
        val frames = emitted.filter { it.isImaging }
        val overhead = emitted.filterNot { it.isImaging }
        // For a block from 1000 to 4600 whose last slot ends at 4000, the idle tail is 600. Slots
        // that overrun the end coerce it to 0.
        val frontierEnd = emitted.lastOrNull()?.endEpochSec ?: block.startEpochSec
        return ManualBlockDiagnostic(
            framesEmitted = frames.sumOf { it.numSubframes },
            imagedSec = frames.sumOf { it.durationSeconds.toLong() },
            overheadSec = overhead.sumOf { it.durationSeconds.toLong() },
            idleTailSec = (block.endEpochSec - frontierEnd).coerceAtLeast(0),
            remainingAtStart = remainingAtStart,
            warnings = warnings.distinct(),
            slotIndices = if (scheduler.slots.size > slotMark)
                slotMark until scheduler.slots.size else IntRange.EMPTY,
        )
    }

    /**
     * A rejected block reports its whole duration as idle tail and keeps the default empty slot
     * range.
     */
    private fun rejectedDiagnostic(
        block: ManualBlock,
        warnings: List<BlockWarning>,
    ) = ManualBlockDiagnostic(
        framesEmitted = 0,
        imagedSec = 0,
        overheadSec = 0,
        idleTailSec = block.durationSec,
        remainingAtStart = emptyMap(),
        warnings = warnings,
    )
}
