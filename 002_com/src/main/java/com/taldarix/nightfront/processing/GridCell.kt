/*
 * Builds a downscaled preview cell from source dimensions and a pooling factor chosen by
 * PreviewLoader.poolFactor in create, then render merges the model's stretch summary with optional
 * sampler statistics into one SensorStats.
 */
package com.taldarix.nightfront.processing

/**
 * A preview cell: source size, scale factor and an optional statistics sampler;
 * [render] builds its [SensorStats].
 */
class GridCell private constructor(
    val width: Int,
    val height: Int,
    val scale: Int,
    val settings: StatisticsSampler?,
) {
    val scaledWidth: Int = PreviewLoader.ceilDiv(width, scale)
    private val scaledHeight: Int = PreviewLoader.ceilDiv(height, scale)
    /**
     * Recomputed on each read from the two scaled sides.
     */
    val scaledArea: Int get() = scaledWidth * scaledHeight

    fun render(
        distribution: SensorModel, filter: String?, pctLo: Float, pctHi: Float,
        checksumFailure: String? = null,
    ): SensorStats {
        // Only the peak and clipped-cell count of this summary reach the result.
        val stretch = distribution.summarize(pctLo, pctHi)
        // Without a sampler, empty statistics still supply median, MAD, low and high, so the
        // SensorStats call needs no null handling.
        val stats = settings?.summarize() ?: SourceStatistics.empty()
        return SensorStats(
            scaledWidth, scaledHeight, width, height, scale, filter,
            pctLo, pctHi, distribution.sums,
            stats.median, stats.mad, stretch.peak, stretch.clippedCells,
            sourceLow = stats.low, sourceHigh = stats.high, damage = checksumFailure,
        )
    }

    companion object {
        fun create(
            width: Int, height: Int, maxDim: Int, blockMinSide: Int,
            samplingMode: String?, statisticsSampler: StatisticsSampler?,
        ): GridCell = GridCell(
            width, height,
            PreviewLoader.poolFactor(width, height, maxDim, blockMinSide, samplingMode),
            statisticsSampler,
        )
    }
}
