package com.taldarix.nightfront.ninalog

/**
 * A tally of completed frames: their count, their total integration seconds, and the single
 * shared per-frame exposure when every frame agreed, else null (a mixed bag). [plus] combines
 * two tallies, losing the exposure whenever they disagree.
 */
data class FrameTally(val count: Int, private val seconds: Double, private val exposureSec: Double?) {
    /**
     * An empty tally adopts the other's exposure, so ZERO + of(3, 300.0) keeps 300 s. Example:
     * of(2, 300.0) + of(1, 60.0) gives 3 frames, 660 s, exposure null.
     */
    infix operator fun plus(other: FrameTally): FrameTally = FrameTally(
        count = count + other.count,
        seconds = seconds + other.seconds,
        exposureSec = when {
            count == 0 -> other.exposureSec
            other.count == 0 -> exposureSec
            // This is exact Double equality, so 300.0 and 300.0000001 count as different
            // exposures.
            exposureSec == other.exposureSec -> exposureSec
            else -> null
        },
    )

    /** "N × X s (time h)" when the exposure is shared, else "N frames (time h)". */
    fun describe(): String = when {
        count == 0 -> "\u2014"
        // Example: 12 × 300 s is 3600 s, so seconds / 3600.0 gives 1 hour.
        exposureSec != null -> "$count \u00d7 ${formatTenths(exposureSec)} s (${formatHours(seconds / 3600.0)} h)"
        else -> "$count frames (${formatHours(seconds / 3600.0)} h)"
    }

    companion object {
        /**
         * The identity for plus: adding it keeps the other tally's exposure.
         */
        val ZERO = FrameTally(0, 0.0, null)

        /** A tally of [count] identical frames at [exposureSec] each. */
        fun of(count: Int, exposureSec: Double): FrameTally =
            FrameTally(count, count * exposureSec, exposureSec)
    }
}
