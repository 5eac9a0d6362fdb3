package com.taldarix.nightfront.processing

/**
 * Summary statistics of one frame, measured over a grid of cells.
 */
data class FrameStatistics2(
    val median: Float,
    val mad: Float,
    val min: Float,
    val max: Float,
    val saturatedCells: Int,
    /** Grid cells measured. */
    val cellCount: Int,
    val blackLevel: Float,
    val whiteLevel: Float,
    val lowTail: Float,
    val highTail: Float,
) {
    /**
     * Example: black 1000 and white 65000 give a span of 64000, so a median of 33000 normalizes to
     * 0.5. A non-positive or non-finite span is treated as 1.
     */
    private companion object {
        /** White level of the 16-bit scale. */
        private const val UNIT_WHITE = 65535f
    }

    /** The span from black to white level, or 1 when it is not positive and finite. */
    private val span: Float get() = (whiteLevel - blackLevel).takeIf { it > 0f && it.isFinite() } ?: 1f

    /** The median, normalized to the [blackLevel]..[whiteLevel] span, 0..1. */
    val normalizedMedian: Float get() = ((median - blackLevel) / span).coerceIn(0f, 1f)

    /** The scatter, as a fraction of the scale. */
    val normalizedMad: Float get() = (mad / span).coerceIn(0f, 1f)

    /** The low tail as a fraction of the scale, or [Float.NaN]. */
    val normalizedLowTail: Float get() = if (lowTail.isFinite()) ((lowTail - blackLevel) / span).coerceIn(0f, 1f) else Float.NaN

    /** The high tail as a fraction of the scale, or [Float.NaN]. */
    val normalizedHighTail: Float get() = if (highTail.isFinite()) ((highTail - blackLevel) / span).coerceIn(0f, 1f) else Float.NaN

    /**
     * The median as a percentage of the white level, or null unless the
     * scale runs from 0 to [UNIT_WHITE] and the median is finite.
     */
    val medianPercent: Float?
        get() = if (blackLevel != 0f || whiteLevel != UNIT_WHITE || !median.isFinite()) null else median / whiteLevel * 100f

    /** True when the white level is above 1. */
    val hasWhiteLevel: Boolean get() = whiteLevel > 1f
}
