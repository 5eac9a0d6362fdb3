/*
 * Picks a sparse CFA-aligned grid of pixels so that roughly maxSamples values are kept, then
 * reduces them to a median, a MAD and trimmed low and high levels. Callers test positions with
 * isSampled, feed values through addSample, then call summarize, which sorts and overwrites the
 * scratch buffer.
 */
package com.taldarix.nightfront.processing

import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Subsamples a frame on a CFA-aligned grid with a bounded sample count and
 * summarizes the samples.
 */
class StatisticsSampler(
    sourceWidth: Int, sourceHeight: Int, cfaPattern: String?,
    maxSamples: Int = 65536,
    scratch: (Int) -> FloatArray,
) {
    val cfaSize = if (cfaPattern.isNullOrBlank()) 1 else 2
    private val periodX: Int
    val periodY: Int
    private val scratch: FloatArray
    private var sampleCount = 0

    init {
        val w = sourceWidth.coerceAtLeast(1)
        val h = sourceHeight.coerceAtLeast(1)
        val blocksX = PreviewLoader.ceilDiv(w, cfaSize)
        val blocksY = PreviewLoader.ceilDiv(h, cfaSize)
        val budget = (maxSamples / (cfaSize * cfaSize)).coerceAtLeast(1)
        // Step k spreads the sample budget over the blocks: a 4000×3000 CFA frame has 3,000,000
        // 2×2 blocks and a budget of 16,384, and sqrt(183.1) ≈ 13.5, so k=14 and the period is 28.
        val k = sqrt((blocksX.toLong() * blocksY).toDouble() / budget)
            .let { if (it <= 1.0) 1 else ceil(it).toInt() }
        periodX = k * cfaSize
        periodY = k * cfaSize
        this.scratch = scratch(PreviewLoader.ceilDiv(h, periodX) * cfaSize *
            (PreviewLoader.ceilDiv(w, periodY) * cfaSize))
    }

    /** True for the leading [cfaSize] positions of every [periodX] period. */
    fun isSampled(i: Int): Boolean = i % periodX < cfaSize

    fun addSample(v: Float) {
        // Non-finite values are dropped, and values beyond the buffer's capacity are ignored.
        if (sampleCount < scratch.size && v.isFinite()) scratch[sampleCount++] = v
    }

    fun summarize(): SourceStatistics {
        if (sampleCount == 0) return SourceStatistics.empty()
        scratch.sort(0, sampleCount)
        val median = scratch[sampleCount / 2]
        val limit = StretchSolver.trimIndex(sampleCount)
        val low = scratch[limit]
        val high = scratch[sampleCount - 1 - limit]
        // Overwrites the samples with absolute deviations so that the second sort yields the MAD.
        for (k in 0 until sampleCount) scratch[k] = kotlin.math.abs(scratch[k] - median)
        scratch.sort(0, sampleCount)
        return SourceStatistics(median, scratch[sampleCount / 2], low, high)
    }

    companion object
}
