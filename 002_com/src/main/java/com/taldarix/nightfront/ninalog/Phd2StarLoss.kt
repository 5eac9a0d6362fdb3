package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/**
 * A run of [Phd2DroppedFrame]s together with the last good frame before them and the
 * time guiding recovered.
 */
data class Phd2StarLoss(
    val drops: List<Phd2DroppedFrame>,
    val lastGoodAt: LocalDateTime?,
    val recoveredAt: LocalDateTime?,
) {
    /**
     * Throws NoSuchElementException when [drops] is empty, so every star loss must hold at least
     * one drop.
     */
    val firstDropTime: LocalDateTime get() = drops.first().at

    companion object {
        /**
         * Human-readable cause of a star-loss drop: a known error code maps to a fixed wording;
         * otherwise the error text after the `Star lost - ` prefix, then the bare code, then "unknown".
         */
        fun describeCause(errorCode: Int?, errorText: String?): String {
            // Known codes win over any text; a blank "Star lost - " text falls through to "error
            // code N".
            return when (errorCode) {
                2 -> "low SNR"
                3 -> "low mass"
                4 -> "low HFD"
                7 -> "mass changed"
                else -> errorText
                    ?.removePrefix("Star lost - ")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: errorCode?.let { "error code $it" }
                    ?: "unknown"
            }
        }
    }
}
