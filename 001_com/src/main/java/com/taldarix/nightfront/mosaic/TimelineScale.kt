package com.taldarix.nightfront.mosaic

/**
 * Maps session seconds to canvas x (and back), plus the vertical layout bands.
 */
class TimelineScale(
    private val widthPx: Float,
    private val density: Float,
    private val axisStartSec: Long,
    private val axisEndSec: Long,
    private val rowCount: Int,
) {
    val headerHeight = 64f * density
    val rowsTop = 22f * density
    val rowHeight = 18f * density
    val barGap = 3f * density
    private val rightMargin = 10f * density

    val barLeft get() = headerHeight
    /**
     * Kept at least one pixel right of barLeft, so the plot span is never zero and secAt never
     * divides by zero.
     */
    val plotRight get() = (widthPx - rightMargin).coerceAtLeast(barLeft + 1f)
    /**
     * At least one second, so an empty or reversed axis still scales.
     */
    private val axisSpanSec = (axisEndSec - axisStartSec).coerceAtLeast(1L).toDouble()

    fun xOfSec(sec: Long): Float = xOf(sec.toDouble())
    /**
     * Example: width 1000, density 1 gives barLeft 64 and plotRight 990, so the axis midpoint maps
     * to 64 + 463 = 527.
     */
    fun xOf(sec: Double): Float = barLeft + ((sec - axisStartSec) / axisSpanSec * (plotRight - barLeft)).toFloat()

    /** Seconds at canvas x, or null when x is past the bar span (left of barLeft or right of plotRight). */
    fun secAt(x: Float): Double? {
        if (x < barLeft || x > plotRight) return null
        return axisStartSec + ((x - barLeft).toDouble() / (plotRight - barLeft) * axisSpanSec)
    }

    fun rowTop(i: Int): Float = rowsTop + i * rowHeight
    fun rowAt(y: Float): Int? {
        if (y < rowsTop) return null
        // y is at least rowsTop here, so the truncation acts as a floor.
        val r = ((y - rowsTop) / rowHeight).toInt()
        return if (r in 0 until rowCount) r else null
    }

    companion object {
        /** Top of a row band at density 1, offset by 6. */
        fun defaultRowTop(i: Int): Float = 22f * 1f + i * 18f * 1f + 6f * 1f
    }
}
