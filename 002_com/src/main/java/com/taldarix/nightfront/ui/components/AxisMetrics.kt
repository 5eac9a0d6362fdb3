package com.taldarix.nightfront.ui.components

/**
 * Size and position arithmetic shared by the chart axis titles.
 */
class AxisMetrics private constructor() {

    /** [labelWidth] after [withPadding], plus [extra]. */
    fun getMaximumPreferredSliderWidth(labelWidth: Float, extra: Float = 40f): Float =
        withPadding(labelWidth) + extra

    /** Width of [count] fixed 14-unit steps. */
    fun stepSpan(count: Int): Float = 14f * count

    /** [stepSpan] for [count] steps plus the clamped extent of [natural] and a fixed 8-unit margin. */
    fun stepLayoutWidth(count: Int, natural: Float): Float =
        stepSpan(count) + clampedExtent(natural, 3f) + 8f

    /** [value] plus a fixed 2-unit gap. */
    fun withPadding(value: Float): Float = value + 2f

    /** [span] plus [textPadding] and a fixed 2-unit gap. */
    fun paddedSpan(span: Float, textPadding: Float): Float =
        textPadding + span + 2f

    /**
     * [leading] plus [start] plus the part of [natural]'s clamped extent that exceeds
     * [naturalTickWidth].
     */
    fun layoutSpan(
        start: Float,
        natural: Float,
        leading: Float = 200f,
        textPadding: Float = 2f,
        naturalTickWidth: Float = 20f,
    ): Float =
        leading + start + extentBeyond(natural, textPadding, naturalTickWidth)

    /** Halfway point between [start] and [end]. */
    fun midpoint(start: Float, end: Float): Float = (start + end) / 2f

    /**
     * The width needed for a given [natural] extent, floored at [naturalTickWidth].
     */
    fun clampedExtent(natural: Float, textPadding: Float = 2f, naturalTickWidth: Float = 20f): Float =
        maxOf(naturalTickWidth, paddedSpan(natural, textPadding) + natural + 2f)

    /** The portion of [clampedExtent] that lies beyond [naturalTickWidth]. */
    fun extentBeyond(natural: Float, textPadding: Float, naturalTickWidth: Float): Float =
        clampedExtent(natural, textPadding, naturalTickWidth) - naturalTickWidth

    /**
     * The constructor is private, so this is the only instance. It holds no state, and every
     * method returns a value computed only from its arguments. For example, clampedExtent(10f) is
     * max(20, (2 + 10 + 2) + 10 + 2) = 26, and extentBeyond(10f, 2f, 20f) is 26 - 20 = 6.
     */
    companion object {
        val instance: AxisMetrics = AxisMetrics()
    }
}
