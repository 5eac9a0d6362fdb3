package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Computes per-frame [CriterionBreach]es — criteria that exceed their
 * thresholds — for a set of frames, given each frame's measurement and a
 * criteria getter keyed by the frame's group.
 *
 * Return-value contract:
 *  - [emptyMap] when no frame has any criterion set; nothing is checked.
 *  - Otherwise a map from each failing frame's path to the criteria that
 *    breached it; a frame absent from the map passed every criterion.
 */
object BreachDetector {

    fun detectBreaches(
        paths: List<Path>,
        groupKeys: Map<Path, String?>,
        measurements: Map<Path, FrameMeasurement>,
        criteriaFor: (groupKey: String?) -> FrameSelectionCriteria,
    ): Map<Path, List<CriterionBreach>> {
        // Criteria with no content: nothing is checked, nothing breaches.
        if (paths.none { criteriaFor(groupKeys[it]).hasAnyCriterion() }) return emptyMap()

        // Median of each statistic per group, reported alongside every breach.
        val medianByGroup = paths
            .mapNotNull { path -> groupKeys[path]?.let { it to path } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, groupPaths) ->
                buildMap<FrameStatistic, Double> {
                    // Medians use only frames that share a group key. Frames without a key or
                    // measurement add nothing, and a statistic with no usable value is left out,
                    // so its breaches carry a null median.
                    for (statistic in FrameStatistic.entries) {
                        val values = groupPaths.mapNotNull { path -> measuredValue(statistic, measurements[path]) }
                        median(values)?.let { put(statistic, it) }
                    }
                }
            }

        val result = mutableMapOf<Path, List<CriterionBreach>>()
        for (path in paths) {
            val measurement = measurements[path]
            // A frame without a group key gets no sibling medians.
            val siblingMedians = groupKeys[path]?.let { medianByGroup[it] }.orEmpty()
            val criteria = criteriaFor(groupKeys[path])
            if (!criteria.hasAnyCriterion()) continue
            val breached = mutableListOf<CriterionBreach>()
            // When a threshold is set, a missing, NaN or degenerate value breaches even if
            // rejectUnmeasurable is off.
            fun addBreach(stat: FrameStatistic, threshold: Double?, exceeds: (Double) -> Boolean) {
                if (threshold == null) return
                val value = measuredValue(stat, measurement)
                if (value != null && !value.isNaN() && !isDegenerate(stat, value)) {
                    // The comparisons are strict, so a value equal to the limit passes. With
                    // fwhmMaxPx 3.0, an FWHM of 3.0 passes and 3.01 breaches.
                    if (exceeds(value)) breached.add(CriterionBreach(stat.id, value, threshold, siblingMedians[stat]))
                    return
                }
                breached.add(CriterionBreach(stat.id, value, threshold, siblingMedians[stat]))
            }
            for (statistic in FrameStatistic.entries) {
                addBreach(statistic, threshold(statistic, criteria)) { value ->
                    val limit = threshold(statistic, criteria)!!
                    if (lowerIsBetter(statistic)) value > limit else value < limit
                }
            }
            // Reached only when nothing else breached. In practice this catches required
            // statistics that have no threshold, and the null threshold marks the breach as
            // unmeasurable rather than over a limit.
            if (criteria.rejectUnmeasurable && breached.isEmpty()) {
                // Only the first required statistic that is missing or unusable is reported.
                for (statistic in FrameStatistic.entries.filter { isRequired(it) }) {
                    val value = measuredValue(statistic, measurement)
                    if (value != null && !value.isNaN() && !isDegenerate(statistic, value)) continue
                    breached.add(CriterionBreach(statistic.id, value, null, siblingMedians[statistic]))
                    break
                }
            }
            if (breached.isNotEmpty()) result[path] = breached
        }
        return result
    }

    /** Values treated as unusable measurements. */
    fun isDegenerate(statistic: FrameStatistic, value: Double): Boolean =
        when (statistic) {
            // An FWHM below 1 px, or an eccentricity of exactly 0, is treated as a failed
            // measurement rather than a good one.
            FrameStatistic.FWHM -> value < 1.0
            FrameStatistic.ECCENTRICITY -> value == 0.0
            else -> false
        }

    /** Star counts are shown as whole numbers, everything else as decimals. */
    fun formatValue(statistic: FrameStatistic, value: Double): String =
        if (statistic == FrameStatistic.STARS) Math.round(value).toString() else FrameDiagnostics.formatDecimal(value)

    fun threshold(statistic: FrameStatistic, criteria: FrameSelectionCriteria): Double? =
        when (statistic) {
            FrameStatistic.FWHM -> criteria.fwhmMaxPx
            FrameStatistic.ECCENTRICITY -> criteria.eccentricityMax
            FrameStatistic.PSF_SIGNAL_WEIGHT -> criteria.psfSignalWeightMin
            FrameStatistic.MEDIAN -> criteria.medianMaxNormalized
            FrameStatistic.STARS -> criteria.starsMin?.toDouble()
        }

    /** True when values above the threshold breach; false when values below it do. */
    fun lowerIsBetter(statistic: FrameStatistic): Boolean =
        when (statistic) {
            FrameStatistic.FWHM, FrameStatistic.ECCENTRICITY, FrameStatistic.MEDIAN -> true
            FrameStatistic.PSF_SIGNAL_WEIGHT, FrameStatistic.STARS -> false
        }

    /** True when the frame breaches the criterion for [statistic]. */
    fun breaches(
        statistic: FrameStatistic,
        measurement: FrameMeasurement?,
        criteria: FrameSelectionCriteria,
    ): Boolean {
        val value = measuredValue(statistic, measurement)
        val unusable = value == null || value.isNaN() || isDegenerate(statistic, value)
        // Tested before the threshold lookup, so a required statistic can breach with no threshold
        // set. An unusable non-required statistic with no threshold passes.
        if (criteria.rejectUnmeasurable && unusable && isRequired(statistic)) return true
        val limit = threshold(statistic, criteria) ?: return false
        if (unusable) return true
        return if (lowerIsBetter(statistic)) value!! > limit else value!! < limit
    }

    /** Statistics a frame must have a usable value for when unmeasurable frames are rejected. */
    fun isRequired(statistic: FrameStatistic): Boolean =
        statistic == FrameStatistic.FWHM || statistic == FrameStatistic.ECCENTRICITY

    /** True when any required statistic is missing, NaN or degenerate. */
    fun hasBreach(measurement: FrameMeasurement?): Boolean =
        FrameStatistic.entries.filter { isRequired(it) }.any { statistic ->
            val value = measuredValue(statistic, measurement)
            // Ignores criteria entirely and reports only unusable required statistics.
            value == null || value.isNaN() || isDegenerate(statistic, value)
        }

    fun measuredValue(statistic: FrameStatistic, measurement: FrameMeasurement?): Double? =
        when (statistic) {
            FrameStatistic.FWHM -> measurement?.fwhm
            FrameStatistic.ECCENTRICITY -> measurement?.eccentricity
            FrameStatistic.PSF_SIGNAL_WEIGHT -> measurement?.psfSignalWeight
            FrameStatistic.MEDIAN -> measurement?.median
            FrameStatistic.STARS -> measurement?.starCount?.toDouble()
        }

    /**
     * Median of [values] (order-independent, NaN-free); the even case averages
     * the middle pair. Null for a set with no usable value.
     */
    fun median(values: List<Double>): Double? {
        val sorted = values.filter { !it.isNaN() }.sorted()
        if (sorted.isEmpty()) return null
        val mid = sorted.size / 2
        // For example, [3.0, 1.0, 4.0, 2.0] sorts to 1, 2, 3, 4, mid is 2, and the result is (2.0
        // + 3.0) / 2 = 2.5.
        return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2.0
    }
}
