package com.taldarix.nightfront.compile

import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.groupByRanges
import com.taldarix.nightfront.model.plan.ManualBlock
import com.taldarix.nightfront.model.plan.ManualPlan

/**
 * Converts a range-sliced compiled [Schedule] into a [ManualPlan].
 */
object ManualPlanBuilder {
    /** Every run in the selected ranges becomes one block, numbered in order. */
    fun buildPlan(schedule: Schedule, ranges: List<LongRange>): ManualPlan {
        // Ids are numbered after flattening, so they run across all ranges: two ranges of two runs
        // each give block-0 through block-3. Duration spans first slot start to last slot end.
        val blocks = schedule.groupByRanges(ranges)
            .flatten()
            .mapIndexed { index, run ->
                ManualBlock(
                    id = "block-$index",
                    targetName = run.target.displayName,
                    filterNames = null,
                    startEpochSec = run.firstSlotStart(),
                    durationSec = run.lastSlotEnd() - run.firstSlotStart(),
                )
            }
        return ManualPlan(blocks)
    }
}
