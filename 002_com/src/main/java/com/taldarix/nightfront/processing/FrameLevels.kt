package com.taldarix.nightfront.processing

import kotlin.math.roundToInt

data class FrameLevels(
    val median: Float,
    val low: Float,
    val mad: Float,
    val blackLevel: Float,
    val whiteLevel: Float
) {
    /**
     * Zero or negative when the levels are unusable; isValid checks this before trusting
     * normalized values.
     */
    private fun range(): Float = whiteLevel - blackLevel

    /** Where an absolute sample sits between [blackLevel] and [whiteLevel], 0 to 1. */
    fun normalize(absolute: Float): Double =
        ((absolute - blackLevel) / range()).toDouble()

    val normalizedMedian: Double get() = normalize(median)
    val normalizedLow: Double get() = normalize(low)
    /**
     * MAD is a spread, so it is scaled by the range without subtracting the black level.
     */
    val normalizedMad: Double get() = (mad / range()).toDouble()

    /** False when the levels have no range or the normalized median lies outside 0 to 1 beyond a small tolerance. */
    val isValid: Boolean
        get() = range() > 0f && normalizedMedian.isFinite() && normalizedMedian in -0.001..1.001

    companion object {
        /**
         * Maps 0 to 1 onto 16 bits: 0.5 gives 32767.5, which rounds to 32768.
         */
        fun toUint16(value: Double): Int = (value * 65535.0).roundToInt()
    }
}
