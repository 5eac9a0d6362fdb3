package com.taldarix.nightfront.ninalog

/** One set of planned frames inside a planned container (e.g. a number of frames at a filter). */
data class PlannedFrames(
    val target: String?,
    val filter: String?,
    val exposureSec: Double,
    val count: Int,
) {
    /**
     * E.g. 20 frames at 300 s give 6000 s; a zero count gives 0.
     */
    val totalExposureSec: Double get() = exposureSec * count
}
