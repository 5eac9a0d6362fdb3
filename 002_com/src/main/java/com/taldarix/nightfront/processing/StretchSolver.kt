package com.taldarix.nightfront.processing

import kotlin.math.abs

/**
 * Stretch math for the display preview. The shadow clip is a per-pass scalar and the
 * midtone transfer function is evaluated per pixel with one divide, so no lookup tables
 * are kept.
 */
object StretchSolver {

    private val DEFAULT_CURVE = StretchParameters(0f, 0.5f)

    /**
     * Scan [y] for its finite range and clipped count, and take the median, MAD and tails
     * from [y] when it already carries them, otherwise from a downsample of roughly
     * [maxSamples] values.
     */
    fun summarize(y: SensorStats, maxSamples: Int = 65_536): FrameStatistics2 {
        require(maxSamples > 0) { "maxSamples $maxSamples" }
        val samples = y.samples
        val black = y.blackLevel
        val white = y.whiteLevel
        var displayMin = Float.POSITIVE_INFINITY
        var displayMax = Float.NEGATIVE_INFINITY
        var finiteClipped = 0
        for (sample in samples) {
            if (sample.isFinite()) {
                if (sample < displayMin) displayMin = sample
                if (sample > displayMax) displayMax = sample
                if (sample >= white) finiteClipped++
            }
        }
        // A finite peakSample from the stats overrides the scanned maximum.
        if (y.peakSample.isFinite()) displayMax = y.peakSample
        // A negative clippedCells means none was supplied, so the scanned count is used.
        val clippedCells = if (y.clippedCells >= 0) y.clippedCells else finiteClipped
        // With no finite samples the scan leaves min at +infinity and max at -infinity, so both
        // collapse to the black level.
        if (displayMin > displayMax) {
            displayMin = y.blackLevel
            displayMax = y.blackLevel
        }
        var lowTail = y.sourceLow
        var highTail = y.sourceHigh
        val median: Float
        val mad: Float
        if (y.hasFiniteStats()) {
            median = y.sourceMedian
            mad = y.sourceMad
        } else {
            val filtered = robustStats(y, maxSamples)
            median = filtered.median
            mad = filtered.mad
            lowTail = filtered.low
            highTail = filtered.high
        }
        return FrameStatistics2(
            median = median,
            mad = mad,
            min = displayMin,
            max = displayMax,
            saturatedCells = clippedCells,
            cellCount = samples.size,
            blackLevel = black,
            whiteLevel = white,
            lowTail = lowTail,
            highTail = highTail,
        )
    }

    fun robustStats(y: SensorStats, maxSamples: Int): SourceStatistics {
        val samples = y.samples
        // For example, 1,000,000 samples with maxSamples 65,536 give stride 15.
        val stride = (samples.size / maxSamples).coerceAtLeast(1)
        var step = stride
        // Keep the step coprime with the row width so samples don't line up in the same columns.
        while (step > 1 && gcd(step, y.width.coerceAtLeast(1)) != 1) step++
        val values = FloatArray((samples.size + step - 1) / step)
        var count = 0
        var index = 0
        while (index < samples.size) {
            val value = samples[index]
            if (value.isFinite()) values[count++] = value
            index += step
        }
        // When every sampled value is non-finite, the result is pinned to the black level with
        // zero MAD.
        if (count == 0) return SourceStatistics(y.blackLevel, 0f, y.blackLevel, y.blackLevel)
        values.sort(0, count)
        // With an even count, this picks the upper of the two middle values.
        val median = values[count / 2]
        val trim = trimIndex(count)
        val low = values[trim]
        val high = values[count - 1 - trim]
        // The array is reused for absolute deviations, so the median and tails must be read before
        // this pass overwrites it.
        for (i in 0 until count) values[i] = abs(values[i] - median)
        values.sort(0, count)
        return SourceStatistics(median, values[count / 2], low, high)
    }

    /**
     * Trims 0.5% from each tail, capped at (count - 1) / 2 so the low index never passes the high
     * one. For example, 1000 values give 5, and 1 value gives 0.
     */
    fun trimIndex(count: Int): Int =
        (count * 0.005f).toInt().coerceIn(0, ((count - 1) / 2).coerceAtLeast(0))

    /**
     * Map the Stretch slider [target] (0 = darkest, 1 = brightest) onto the midtone
     * parameter used by [stretchCurve]. Monotonic over 0..1.
     */
    fun curveParam(target: Float): Float {
        val t = target.coerceIn(0f, 1f)
        return if (t <= 0.5f) {
            0.05f + 0.20f * (t / 0.5f)                 // 0.05 -> 0.25
        } else {
            0.25f + 0.35000002f * ((t - 0.5f) / 0.5f)   // 0.25 -> 0.60
        }
    }

    /**
     * A neutral linear view window between the low and high tails, falling back to
     * median ± 2.576 scaled MAD when the tails are not finite.
     */
    fun clipRange(stats: FrameStatistics2): StretchParameters {
        var low = stats.normalizedLowTail
        var high = stats.normalizedHighTail
        if (!low.isFinite() || !high.isFinite()) {
            // 1.4826 scales MAD to a normal sigma, and 2.576 sigma bounds a two-sided 99%
            // interval.
            val scaledMad = stats.normalizedMad * 1.4826f
            low = (stats.normalizedMedian - 2.576f * scaledMad).coerceIn(0f, 1f)
            high = (stats.normalizedMedian + 2.576f * scaledMad).coerceIn(0f, 1f)
        }
        val shadow = low.coerceIn(0f, 0.999f)
        // Keeps the window at least 1e-6 wide, because renderBytes divides by highlightClip minus
        // shadowClip.
        if (high < shadow + 0.000001f) high = shadow + 0.000001f
        return StretchParameters(shadow, 0.5f, high)
    }

    /**
     * The Stretch slider's curve: clip the sky background black and fix the midtone so the
     * background lands at [target], the display value (0..1) the background median is shown at.
     */
    fun stretchCurve(stats: FrameStatistics2, target: Float = 0.25f): StretchParameters {
        val median = stats.normalizedMedian
        val scaledMad = stats.normalizedMad * 1.4826f
        // The black point sits 2.8 scaled MADs below the median and is kept below 1 so the rescale
        // divisor stays positive.
        val shadow = (median + -2.8f * scaledMad).coerceIn(0f, 0.999f)
        // Median position above the clipped black point, rescaled to 0..1.
        val rawBgMid = (median - shadow) / (1f - shadow)
        // Swapping the arguments inverts the transfer: for m = midtoneTransfer(t, x),
        // midtoneTransfer(m, x) = t. For example, rawBgMid 0.1 and target 0.25 give midtone 0.25,
        // which maps 0.1 to 0.25.
        val midtone = if (rawBgMid.isFinite() && rawBgMid > 0f && rawBgMid < 1f) {
            midtoneTransfer(target.coerceIn(0.001f, 0.999f), rawBgMid)
        } else {
            0.5f  // degenerate frame: fall back to identity
        }
        return StretchParameters(shadow, midtone)
    }

    /**
     * Choose the curve for [mode]. [lockedStats] is a held snapshot; [targetP] is the
     * Stretch slider value. [windowStats], when supplied, is used for the window view;
     * otherwise the locked or current statistics are.
     */
    fun chooseCurve(
        mode: StretchMode,
        stats: FrameStatistics2,
        lockedStats: FrameStatistics2?,
        targetP: Float = 0.5f,
        windowStats: FrameStatistics2? = null,
    ): StretchParameters = when (mode) {
        StretchMode.LINEAR -> DEFAULT_CURVE
        StretchMode.AUTO -> stretchCurve(stats, curveParam(targetP))
        StretchMode.LOCKED -> stretchCurve(lockedStats ?: stats, curveParam(targetP))
        StretchMode.WINDOW -> clipRange(windowStats ?: lockedStats ?: stats)
    }

    /**
     * Render [y] into 8-bit display bytes under [q]. [out] is reused when it is big enough;
     * otherwise a fresh array is allocated.
     */
    fun renderBytes(
        y: SensorStats,
        q: StretchParameters,
        out: ByteArray? = null,
    ): ByteArray {
        val w = y.width
        val h = y.height
        val n = w * h
        // A larger out array is returned whole, and only its first w*h bytes are written.
        val target = if (out != null && out.size >= n) out else ByteArray(n)
        val samples = y.samples
        val black = y.blackLevel
        val range = y.whiteLevel - y.blackLevel
        // A zero or non-finite range leaves samples only offset by the black level.
        val norm = if (range > 0f && range.isFinite()) 1f / range else 1f
        val s = q.shadowClip
        val span = q.highlightClip - s
        val m = q.midtone
        var i = 0
        while (i < n) {
            var normalized = (samples[i] - black) * norm
            if (!normalized.isFinite()) normalized = 0f
            val u = (normalized - s) / span
            val x = when {
                u < 0f -> 0f
                u > 1f -> 1f
                else -> u
            }
            val transferred = midtoneTransfer(m, x)
            // Adding 0.5 rounds to the nearest level.
            val level = (transferred * 255f + 0.5f).toInt().coerceIn(0, 255)
            target[i] = level.toByte()
            i++
        }
        return target
    }

    // Midtone Transfer Function.
    // m = 0.5 is the identity; below darkens midtones, above brightens.
    fun midtoneTransfer(m: Float, x: Float): Float {
        if (x <= 0f) return 0f
        if (x >= 1f) return 1f
        if (m == 0.5f) return x
        val denom = (2f * m - 1f) * x - m
        if (denom == 0f) return x
        return ((m - 1f) * x) / denom
    }

    private fun gcd(a: Int, b: Int): Int {
        var x = a
        var y = b
        while (y != 0) {
            val t = x % y
            x = y
            y = t
        }
        return x
    }
}
