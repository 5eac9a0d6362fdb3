package com.taldarix.nightfront.sequence

import com.taldarix.nightfront.model.FilterPlan

/**
 * One step of a runnable imaging plan as the segmentation sees it: either a run of frames at a
 * constant filter plan, or a break point that renders as a Dither. Breaks come from Dither and
 * Meridian-flip slots, and from a slew ahead of an imaging block that follows an earlier run.
 */
internal sealed class PlanStep {
    /** [count] frames at one filter plan. */
    data class FilterRun(val filterPlan: FilterPlan, val count: Int) : PlanStep() {
        /**
         * Prints the class as "Segment", so logs show that name.
         */
        override fun toString(): String = "Segment(filterPlan=$filterPlan, count=$count)"
    }

    /**
     * A singleton, so segmentation compares against it directly to avoid two breaks in a row.
     */
    object Break : PlanStep()
}
