package com.taldarix.nightfront.ui.components

import kotlin.math.roundToInt

/**
 * The ladder the preview moves through. [FIT] shows the whole frame; the other levels are
 * fixed zoom steps, each with its [scale], a [poolFactor] and a display [label].
 */
enum class ZoomLevel(val scale: Float, val poolFactor: Int, val label: String) {
    /**
     * FIT has scale 0, so displayScaleFor returns 1 and sourceScale returns 1 for it.
     */
    FIT(0f, 1, "Fit"),
    QUARTER(0.25f, 4, "25 %"),
    HALF(0.5f, 2, "50 %"),
    FULL(1f, 1, "100 %"),
    DOUBLE(2f, 1, "200 %"),
    ;

    /** True for every level but [FIT]. */
    val zoomed: Boolean get() = this != FIT

    /** Display scale for a frame pooled by [cropPoolFactor]; never below 1. */
    fun displayScaleFor(cropPoolFactor: Int): Int =
        (scale * cropPoolFactor.coerceAtLeast(1)).roundToInt().coerceAtLeast(1)

    /** The level's scale, or 1 for [FIT]. */
    val sourceScale: Float get() = if (scale > 0f) scale else 1f

    companion object {
        /**
         * Steps follow declaration order and stop at either end, so next(DOUBLE) is DOUBLE and
         * previous(FIT) is FIT.
         */
        fun next(level: ZoomLevel): ZoomLevel = entries[(level.ordinal + 1).coerceAtMost(entries.lastIndex)]
        fun previous(level: ZoomLevel): ZoomLevel = entries[(level.ordinal - 1).coerceAtLeast(0)]
    }
}
