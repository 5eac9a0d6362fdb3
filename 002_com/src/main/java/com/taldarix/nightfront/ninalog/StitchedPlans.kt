package com.taldarix.nightfront.ninalog

/**
 * The plans run back to back: [plans] are the runs, [frames] the combined frames (null when they
 * could not be built), [failure] the reason when they could not, and [unreadable] the number of
 * plans that could not be read.
 */
data class StitchedPlans(
    val plans: List<NightPlan>,
    val frames: List<PlannedFrames>?,
    /** Why the frames could not be built, null when they could. */
    val failure: String?,
    /** Plans that could not be read. */
    val unreadable: Int = 0,
) {
    val hasFrames get() = frames != null
    /**
     * Null rather than zero when the frames could not be built.
     */
    val totalSeconds get() = frames?.sumOf { it.totalExposureSec }
}
