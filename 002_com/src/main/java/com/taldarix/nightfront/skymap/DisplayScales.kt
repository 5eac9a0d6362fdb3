package com.taldarix.nightfront.skymap

import kotlin.math.ln

/**
 * How map things are sized at a view, as pure arithmetic — the renderer
 * only feeds it numbers and paints the answers.
 */
object DisplayScales {
    /** The font size of the labels at a view of [fov] degrees: 8.5 at and
     *  under a ten-degree view, 6 at ninety and up, logarithmic between. */
    fun fovToFontSize(fov: Double): Double {
        // The negated test also sends NaN to 8.5.
        if (!(fov > 10.0)) return 8.5
        if (fov >= 90.0) return 6.0
        // For a 30-degree view, ln 3 / ln 9 = 0.5, so the size is 7.25.
        return 8.5 + (-2.5) * (ln(fov / 10.0) / ln(9.0))
    }

    /**
     * The dot size of a star of [magnitude] at a view reaching faint
     * magnitude [limitMagnitude]: brighter stars are larger, clamped to
     * [0.75, 4.5].
     */
    fun sizeForMagnitude(magnitude: Float, limitMagnitude: Double): Float =
        (0.75f + (limitMagnitude - magnitude) * 0.55)
            .coerceIn(0.75, 4.5)
            .toFloat()

    /** [value] in quarter units, rounded to the nearest whole quarter. */
    fun roundToQuarters(value: Float): Int = Math.round(value * 4f)
}
