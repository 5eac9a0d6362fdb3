package com.taldarix.nightfront.ninalog

import java.time.LocalDate

/**
 * One night's guiding: its time windows, per-target and overall RMS, and counts of frames
 * that were set aside or flagged.
 */
data class GuideNight(
    val night: LocalDate,
    val unit: ScaleUnit,
    val windows: List<GuideWindow>,
    val targets: List<GuideTargetRms>,
    val overall: GuideRms?,
    val untargetedFrames: Int,
    val otherUnitFrames: Int,
    val settlingFrames: Int,
    val droppedFrames: Int,
    val predictedFrames: Int,
) {
    /** Windows with at least five frames. */
    fun usableWindows(): List<GuideWindow> = windows.filter { it.rms.frames >= 5 }

    /**
     * Windows under five frames. This is never negative, since usable windows are a subset.
     */
    fun countUnusableWindows(): Int = windows.size - usableWindows().size
}
