package com.taldarix.nightfront.app

/**
 * One target as the planner sees it: its id, label, optional motion block, the raw UTC window
 * strings and the optional comet tail override.
 */
class TargetSpec(
    val targetId: String?,
    val label: String,
    val motion: MotionConfig?,
    val windowStartUtc: String?,
    val windowEndUtc: String?,
    val tailOffset: TailOffsetConfig?,
) {
    /**
     * Any one of the three is enough, so a lone windowEndUtc returns true.
     */
    fun hasMotionOrWindow(): Boolean = motion != null || windowStartUtc != null || windowEndUtc != null

    /**
     * The effective tail-offset rule for this target, as chosen by [TailOffsetRules.selectCometOffset]
     * from the motion block and the carried override.
     */
    fun effectiveTailOffset(): TailOffsetConfig? = TailOffsetRules.selectCometOffset(motion, tailOffset)

    /**
     * Bitwise OR, so a bit set in either stableVersion is set here. Equal values give that value
     * back.
     */
    companion object {
        /** Union of the TailOffsetConfig and MotionConfig flag bits. */
        @JvmField
        val MOTION_TAIL_MASK: Int = TailOffsetConfig.stableVersion or MotionConfig.stableVersion
    }
}
