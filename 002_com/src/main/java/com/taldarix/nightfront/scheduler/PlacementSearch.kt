/*
 * Builds a Schedule by walking each night's twilight range, in start order, through one
 * SequenceScheduler that holds all placement state. Within a night, a pending target is retried
 * with chooseAndPlace first; otherwise the bin at the cursor is looked up, its targets are tried
 * in turn through canPlace, and the scheduler advances when none fits. The builder's build method
 * also serves as the reconsider callback.
 */
package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.Target

/**
 * Greedy walk over the session's ranges in start order. While work is pending,
 * it either reconsiders the pending placement or picks the next bin and tries
 * its targets in order.
 */
object PlacementSearch {

    fun search(
        session: ImagingSession,
        bins: List<BinInfo>,
        activeSlots: Int = bins.size,
        createBuilder: (SequenceScheduler) -> PlanBuilder,
    ): Schedule {
        if (bins.isEmpty()) return Schedule(emptyList())
        val scheduler = SequenceScheduler(session, bins, activeSlots)
        val builder = createBuilder(scheduler)
        val reconsider: (Int, BinInfo) -> Target? = builder::build
        for ((tonightIdx, tonightRange) in session.twilightRanges
            .sortedBy { it.first }
            .withIndex()) {
            // Nights that beginNight rejects are skipped.
            if (!scheduler.beginNight(tonightIdx, tonightRange)) continue
            while (scheduler.hasRemaining()) {
                if (scheduler.currentTarget() != null) {
                    if (scheduler.chooseAndPlace(reconsider)) continue
                    // Clearing the target lets the next pass look up a bin at the cursor instead.
                    scheduler.resetTarget()
                    continue
                }

                val (bidx, bin) = scheduler.binAt(scheduler.cursor())
                // A bin index at or past activeSlots ends this night.
                if (bidx >= activeSlots) break

                val targets = scheduler.binsFor(bin)
                if (targets.isEmpty()) { scheduler.advanceOrJump(); continue }

                // When no target has enough time, all targets are still tried.
                val ordered = targets.filter { scheduler.hasEnoughTime(it) }.ifEmpty { targets }
                // A failed slew estimate ends this night.
                if (!scheduler.estimateSlewTo(ordered)) break
                var placed = false
                for (ti in ordered.indices) {
                    if (scheduler.canPlace(builder.build(ti, bidx, bin, ordered), null, reconsider)) {
                        placed = true
                        break
                    }
                }
                if (!placed) scheduler.advanceOrJump()
            }
        }
        return scheduler.finish()
    }
}
