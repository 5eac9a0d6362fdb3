package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.astro.NightSpan

class TimeScale(private val window: NightSpan, private val left: Float, val width: Float, private val height: Float) {
    /**
     * When sunrise is not after sunset, the scale divides by 1 instead of zero.
     */
    private val totalSeconds: Float = (window.sunrise - window.sunset).coerceAtLeast(1).toFloat()

    val right: Float get() = left + width

    /**
     * Times are not clamped, so times outside the window map left of left or right of right.
     */
    fun xForTime(epochSec: Long): Float =
        left + ((epochSec - window.sunset).toFloat() / totalSeconds) * width

    /// Altitude → y within the scale's height, clamped to [-2°, 90°]; 90° maps
    /// to 0 and 0° to `height`.
    fun yForAltitude(altitude: Double): Float {
        val clamped = altitude.coerceIn(-2.0, 90.0)
        // Altitudes down to -2° land below height; -2° maps to height × 92/90.
        return height - ((clamped / 90.0).toFloat() * height)
    }

    fun containsTime(epochSec: Long): Boolean =
        epochSec in window.sunset..window.sunrise

    /// Inverse of xForTime: the epoch-second under horizontal position `x`,
    /// clamped to the night window's ends.
    fun timeForX(x: Float): Long {
        val t = if (width > 0f) ((x - left) / width).coerceIn(0f, 1f) else 0f
        // A zero width maps every x to sunset.
        return window.sunset + Math.round(t * (window.sunrise - window.sunset).toDouble())
    }

    companion object {
        /**
         * A const val needs NightSpan.coverageBufferSec to be a compile-time constant.
         */
        const val BUFFER: Int = NightSpan.coverageBufferSec
    }
}
