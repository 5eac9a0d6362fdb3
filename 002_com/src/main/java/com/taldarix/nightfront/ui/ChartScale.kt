package com.taldarix.nightfront.ui

/**
 * Converts between time and screen pixels so the chart draws correctly.
 *
 * You give it the chart's dimensions once — how wide it is, how many rows
 * it has, and what time range it covers. After that it answers two
 * questions any time a panel needs:
 *
 * - "Which pixel is this time?" — for example, to draw a bar at 11:30 PM.
 * - "What time is this pixel?" — for example, when the user clicks, so we
 *   know which part of the chart they touched.
 */
class ChartScale(width: Float, density: Float, axisStartSec: Long, axisEndSec: Long, rowCount: Int) {
    /** Left edge of the time axis, in pixels. */
    val leftMargin: Float = 64f * density

    /** Top of the first row, in pixels. */
    val topMargin: Float = 40f * density

    val tickHeight: Float = 18f * density

    val axisLabelHeight: Float = 22f * density

    /** Height of one row, in pixels. */
    val rowHeight: Float = 18f * density

    val barInset: Float = 3f * density

    /** Empty space kept at the right edge. */
    private val rightMargin: Float = 10f * density

    private val width: Float = width
    private val rowCount: Int = rowCount

    private val axisStartSec: Long = axisStartSec
    private val axisEndSec: Long = axisEndSec
    /**
     * The span is at least 1 second, so equal or reversed axis ends never divide by zero. For
     * example, start = end gives a span of 1.
     */
    private val axisSpanSec: Double = (axisEndSec - axisStartSec).coerceAtLeast(1).toDouble()

    /** Leftmost pixel of the plot. */
    val plotLeft: Float get() = leftMargin

    /** Rightmost pixel of the plot, so chart content stays off the window edge. */
    val plotRight: Float get() = (width - rightMargin).coerceAtLeast(leftMargin + 1f)

    /**
     * Converts a time, in axis seconds, to the pixel where it falls.
     */
    fun secondsToX(seconds: Long): Float = secondsToX(seconds.toDouble())

    /**
     * Converts a time, in axis seconds, to a pixel in the plot.
     */
    fun secondsToX(seconds: Double): Float =
        plotLeft + ((seconds - axisStartSec) / axisSpanSec * (plotRight - plotLeft)).toFloat()

    /**
     * Works the other way: converts a pixel back to a time in axis
     * seconds, or null when the pixel is outside the plot.
     */
    fun xToSeconds(x: Float): Double? {
        // Both edges count as inside the plot. Anything left of plotLeft or right of plotRight
        // gives null.
        if (x < plotLeft || x > plotRight) return null
        // This is the inverse of secondsToX. For example, with plotLeft 64, plotRight 164 and a
        // span of 3600, x = 114 maps to axisStartSec + 1800.
        return axisStartSec + ((x - plotLeft).toDouble() / (plotRight - plotLeft) * axisSpanSec)
    }

    /**
     * Tells the y value (top edge) of a given row. Because every row
     * is the same height, the top edge of row i is just i rows below the
     * top margin.
     */
    fun rowToY(rowIndex: Int): Float = topMargin + rowIndex.toFloat() * rowHeight

    /**
     * Works the other way: tells which row a given y value is in, or null
     * when the y value is above the rows or below the last one.
     */
    fun yToRow(y: Float): Int? {
        if (y < topMargin) return null
        // Here y is at least topMargin, so truncation rounds down. At density 1, y = 60 gives 20 /
        // 18 → row 1.
        val row = ((y - topMargin) / rowHeight).toInt()
        // Rows past rowCount - 1 give null. With rowCount 0, every y gives null.
        return if (row in 0..<rowCount) row else null
    }

    /**
     * rowY ignores density. It equals rowToY(rowIndex) + 6 only at density 1.
     */
    companion object {
        /** Y position of row [rowIndex] in unscaled units, without needing a built scale. */
        fun rowY(rowIndex: Int): Float = 40f + rowIndex * 18f + 6f

        /** Height of a chart of [rowCount] rows in unscaled units: the top margin and the rows. */
        fun chartHeight(rowCount: Int): Float = 40f + rowCount * 18f
    }
}
