package com.taldarix.nightfront.ui.components

// Chart scaling helpers derived from a pane span
object ChartScale {
    fun fontSizeFor(span: Float): Float = AxisMetrics.instance.layoutSpan(0f, span, 140f, 1f, 16f)
    fun maxWidthFor(span: Float): Float = AxisMetrics.instance.paddedSpan(span, 30f)
    fun lineWidthFor(span: Float): Float = AxisMetrics.instance.clampedExtent(span, 1f, 16f)
}
