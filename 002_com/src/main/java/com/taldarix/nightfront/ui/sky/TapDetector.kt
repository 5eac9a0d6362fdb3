package com.taldarix.nightfront.ui.sky

import kotlin.math.hypot

/**
 * Recognizes a double tap from two consecutive taps close in space and time, and remembers
 * the gallery target selected by the first tap.
 */
internal class TapDetector {
    private var armed = false
    private var lastX = 0.0
    private var lastY = 0.0
    private var lastTime = 0L

    /** Records a tap and returns whether it completes a double tap with the previous one. */
    fun onTap(x: Double, y: Double, timeMillis: Long, intervalMillis: Long, radiusPx: Double): Boolean {
        // The gap must lie in 0..intervalMillis, so a tap with an earlier timestamp never
        // completes a pair.
        val isDouble = armed &&
            timeMillis - lastTime in 0L..intervalMillis &&
            hypot(x - lastX, y - lastY) <= radiusPx
        // A completed double tap disarms, so a third tap starts a new pair instead of making a
        // second double.
        armed = !isDouble
        lastX = x
        lastY = y
        lastTime = timeMillis
        return isDouble
    }

    /** Forget the pending first tap. */
    fun reset() {
        armed = false
    }

    /** Name of the gallery target selected at the first tap; setting it clears [isSuppressed]. */
    var selectedName: String? = null
        set(value) {
            field = value
            suppressed = false
        }

    /** Set when the last single tap was not consumed, so a following double tap may act. */
    private var suppressed = false
    val isSuppressed: Boolean get() = suppressed

    /** Records whether the last single tap was consumed. */
    fun recordConsumed(consumed: Boolean) {
        // Only the first tap of a pair records this, and consumeTap reads it on the second.
        suppressed = !consumed
    }
}
