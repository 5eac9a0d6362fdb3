package com.taldarix.nightfront.ninalog

/**
 * A count of frames and their total exposure time in seconds, e.g. "2 × 300 s (0.2 h)".
 * Exposure lengths are compared exactly when tallies are added.
 */
data class FrameTally(
    val count: Int,
    val seconds: Double,
    /** The shared exposure length when every counted frame has it, otherwise null. */
    val exposureSec: Double?,
) {
    operator fun plus(other: FrameTally) = FrameTally(
        count + other.count,
        seconds + other.seconds,
        when {
            // An empty side has no frames to disagree, so the other side's exposure length carries
            // through. For example, EMPTY + of(2, 300.0) keeps 300.
            count == 0 -> other.exposureSec
            other.count == 0 -> exposureSec
            // 300.0 and 300.0001 differ, so the shared length becomes null.
            exposureSec == other.exposureSec -> exposureSec
            else -> null
        },
    )

    /** Compact text, or a dash when nothing was counted. */
    fun describe(): String = when {
        count == 0 -> "—"
        // For example, 2 × 300 s gives 600 / 3600 ≈ 0.167 h.
        exposureSec != null -> "$count × ${formatWhole(exposureSec)} s (${formatTenths(seconds / 3600)} h)"
        else -> "$count frames (${formatTenths(seconds / 3600)} h)"
    }

    companion object {
        val EMPTY = FrameTally(0, 0.0, null)

        /** A tally of [count] frames of [exposureSec] seconds each. */
        fun of(count: Int, exposureSec: Double) = FrameTally(count, count * exposureSec, exposureSec)
    }
}
