package com.taldarix.nightfront.processing

import kotlin.math.abs

/**
 * Maps a measured EGAIN to the camera GAIN it was measured at, using collected (egain, gain) pairs.
 */
internal class ToleranceLookup(
    pairs: Collection<Pair<Double, Int>>,
) {
    /** Distinct (egain, gain) pairs — duplicates from repeat measurements collapse. */
    private val pairs: List<Pair<Double, Int>> = pairs.distinct()

    /**
     * The gain whose measured EGAIN matches [d] within [SIZE_HINT], or null when none does, or when
     * the match is not unique (two gains measuring matching egain => ambiguous => null).
     */
    fun lookupNear(d: Double): Int? =
        pairs
            .filter { (e, _) -> abs(e - d) <= SIZE_HINT * maxOf(abs(e), abs(d), 1e-9) }
            .map { it.second }
            .distinct()
            .singleOrNull()

    /**
     * Egain 2.0 matches 2.0015 (difference 0.0015, limit 0.001 × 2.0015 ≈ 0.002) but not 2.003.
     */
    companion object {
        /** Relative EGAIN matching tolerance (0.1%). */
        const val SIZE_HINT = 0.001

        // Frames lacking egain or gain are skipped; with none left, lookupNear always returns
        // null.
        fun fromMeasurements(measurements: Iterable<FrameHeader>): ToleranceLookup =
            ToleranceLookup(
                measurements.mapNotNull { m -> m.egain?.let { egain -> m.gain?.let { gain -> egain to gain } } },
            )
    }
}
