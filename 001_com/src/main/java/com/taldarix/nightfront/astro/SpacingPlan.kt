package com.taldarix.nightfront.astro

/**
 * Describes how imaging positions are spaced: either as a list of spacings
 * in radians or as an index vector with a count.
 */
sealed interface SpacingPlan {
    /** Spacings given in radians. */
    class UniformSpacing(val spacingsRad: List<Double>) : SpacingPlan

    /** Spacing given as an index vector and a count. */
    class IndexedSpacing(
        val indexOf: IntArray,
        val count: Int,
    ) : SpacingPlan
}
