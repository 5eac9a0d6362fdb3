package com.taldarix.nightfront.processing

import kotlin.math.abs

/**
 * Per-metric robust statistics (median / MAD) across a set of frame verdicts.
 */
class FrameStatistics private constructor(
    private val values: Map<Metric, List<Double>>,
) {
    /**
     * [value]'s robust z-score for [metric] within the population, plus how much population
     * sat behind it. [PopulationContext.robustZ] is null when the population is too small or
     * too uniform to judge.
     */
    fun robustZScore(metric: Metric, value: Double): PopulationContext {
        // A throwaway copy per call is deliberate — the metric list must not be mutated.
        val vals = values[metric].orEmpty().toMutableList()
        // Only the first equal entry goes; another frame's identical value stays in.
        vals.remove(value)  // frame's own value excluded — self-contamination guard
        if (vals.isEmpty()) {
            return PopulationContext(0, median = null, z = null,
                note = "no other frame in this filter to compare against")
        }
        val median = BreachDetector.median(vals) ?: return PopulationContext(vals.size, median = null, z = null,
            note = "no comparable measurements")
        val mad = (BreachDetector.median(vals.map { abs(it - median) }) ?: 0.0)
        // Zero MAD, e.g. most values equal, would divide by zero.
        if (mad <= 0.0) {
            return PopulationContext(vals.size, median = median, z = null,
                note = "no spread to compare against")
        }
        // 1.4826 scales MAD to a standard deviation for normal data. Example: others 10, 12, 14
        // and value 20 give median 12, MAD 2, z ≈ 2.70.
        return PopulationContext(vals.size, median = median, z = (value - median) / (1.4826 * mad),
            note = null)
    }

    companion object {
        fun fromVerdicts(verdicts: List<FrameVerdict>): FrameStatistics {
            val map = buildMap<Metric, List<Double>> {
                Metric.entries.forEach { t ->
                    val v = verdicts.mapNotNull { t.valueOf(it.measurement) }.filterNot { it.isNaN() }
                    // Metrics with no values are left out; lookups then see an empty list.
                    if (v.isNotEmpty()) put(t, v)
                }
            }
            return FrameStatistics(map)
        }
    }
}
