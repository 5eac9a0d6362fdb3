package com.taldarix.nightfront.ui.components

/**
 * Room, in dp, that a chart keeps around its plot for the axis tick labels and the axis titles,
 * from the height of one label line.
 */
object ChartInsets {
    /** The chart's height: [plotHeight] for the plot, plus [extra] and the rows under it. */
    fun height(extra: Float, labelHeight: Float, plotHeight: Float): Float =
        AxisMetrics.instance.layoutSpan(extra, labelHeight, plotHeight)

    /** Left of the plot: the y tick labels and the rotated y title. */
    fun left(labelHeight: Float): Float = AxisMetrics.instance.paddedSpan(labelHeight, 36f)

    /** Under the plot: the x tick labels and the x title below them. */
    fun bottom(labelHeight: Float): Float =
        AxisMetrics.instance.paddedSpan(labelHeight, AxisMetrics.instance.withPadding(labelHeight))
}
