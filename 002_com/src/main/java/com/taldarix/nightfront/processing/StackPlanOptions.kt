package com.taldarix.nightfront.processing

/**
 * The explicit policy knobs of the stack plan.
 *
 * Callers that know the configured engine use [forEngine] so the floor matches
 * that engine.
 */
data class StackPlanOptions(
    /** Minimum frames a filter needs to be stacked. */
    val minFramesPerFilter: Int = 2,
    /** Filters below this count get a warning. */
    val warnBelowFramesPerFilter: Int = 10,
    /**
     * The engine the plan's floor is taken from, or null when the plan is engine-agnostic.
     */
    val floorEngine: CalibrationTool? = null,
) {
    companion object {
        /** The tool's minimum frame count per filter. */
        fun minFrames(tool: CalibrationTool): Int = when (tool) {
            // PixInsight's floor is one frame higher than Siril's.
            CalibrationTool.PIXINSIGHT -> 3
            CalibrationTool.SIRIL -> 2
        }

        /**
         * Only the floor depends on the tool. floorEngine records which tool set it, and
         * warnBelowFramesPerFilter keeps its default of 10.
         */
        fun forEngine(tool: CalibrationTool): StackPlanOptions =
            StackPlanOptions(minFramesPerFilter = minFrames(tool), floorEngine = tool)
    }
}
