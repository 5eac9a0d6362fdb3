package com.taldarix.nightfront.processing

import kotlin.math.abs

/**
 * Sensor statistics from a raw decode.
 */
class SensorStats(
    val width: Int,
    val height: Int,
    val sourceWidth: Int,
    val sourceHeight: Int,
    val poolFactor: Int,
    private val cfaPattern: String?,
    val blackLevel: Float,
    val whiteLevel: Float,
    val samples: FloatArray,
    val sourceMedian: Float = Float.NaN,
    val sourceMad: Float = Float.NaN,
    val peakSample: Float = Float.NaN,
    // -1 when not measured.
    val clippedCells: Int = -1,
    private val decoderVersion: Int = 2,
    val sourceLow: Float = Float.NaN,
    val sourceHigh: Float = Float.NaN,
    val damage: String? = null,
) {
    /** True if both the source median and the source MAD are finite. */
    fun hasFiniteStats(): Boolean = abs(sourceMedian) <= Float.MAX_VALUE && abs(sourceMad) <= Float.MAX_VALUE

}
