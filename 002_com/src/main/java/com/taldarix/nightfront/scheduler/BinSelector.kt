package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.app.SelectionPreference
import com.taldarix.nightfront.model.ParetoEntry

/*
 * Selects a Pareto-frontier entry according to the chosen [SelectionMode].
 *
 * [SelectionMode.BALANCED] uses the Euclidean distance to the preference, or,
 * without a preference, a minimax / sum / utilization ordering; the other two
 * modes pick the single-axis maximum.
 */

/**
 * @param pareto The Pareto frontier produced by the optimizer.
 * @param preference The user's preference in user-facing (non-normalized) units.
 *                   May be null, in which case [SelectionMode.BALANCED] uses the
 *                   Pareto-anchor fallback.
 * @param mode The selection mode (default [SelectionMode.BALANCED]).
 */
fun select(
    pareto: List<ParetoEntry>,
    preference: SelectionPreference?,
    mode: SelectionMode = SelectionMode.BALANCED,
): ParetoEntry? {
    // Empty input has to return here, because minOf and maxOf in the helpers throw on an empty
    // list.
    if (pareto.isEmpty()) return null
    return when (mode) {
        // When entries tie on both axes, the earliest one in frontier order is kept.
        SelectionMode.MAX_QUALITY ->
            pareto.maxWithOrNull(compareBy<ParetoEntry> { it.quality }.thenBy { it.utilization })
        SelectionMode.MAX_UTILIZATION ->
            pareto.maxWithOrNull(compareBy<ParetoEntry> { it.utilization }.thenBy { it.quality })
        SelectionMode.BALANCED ->
            if (preference != null) balanced(pareto, preference) else selectNearest(pareto)
    }
}

/**
 * Finds the frontier entry nearest to the preference position, with both axes
 * scaled by the frontier's range. When the preference carries full min/max
 * bounds, its position is mapped from those bounds onto the frontier's range;
 * otherwise the raw preference values are used.
 */
private fun balanced(pareto: List<ParetoEntry>, preference: SelectionPreference): ParetoEntry? {
    val minU = pareto.minOf { it.utilization }
    val maxU = pareto.maxOf { it.utilization }
    val minQ = pareto.minOf { it.quality }
    val maxQ = pareto.maxOf { it.quality }

    val hasFullTargets = preference.utilizationMin != null &&
        preference.utilizationMax != null &&
        preference.qualityMin != null &&
        preference.qualityMax != null
    // Example: utilization 0.7 within bounds 0.5..1.0 sits at 0.4, so on a frontier spanning
    // 0.6..0.8 the target is 0.6 + 0.4 × 0.2 = 0.68.
    val (targetU, targetQ) = if (hasFullTargets) {
        val xPosition = unitPosition(preference.utilization, preference.utilizationMin!!, preference.utilizationMax!!)
        val yPosition = unitPosition(preference.quality, preference.qualityMin!!, preference.qualityMax!!)
        (minU + xPosition * (maxU - minU)) to (minQ + yPosition * (maxQ - minQ))
    } else {
        // Without all four bounds, the preference is taken as already being in frontier units.
        preference.utilization to preference.quality
    }

    // On a flat axis every entry has the same offset, so a span of 1.0 only avoids dividing by
    // zero.
    val xSpan = if (maxU - minU > 1e-9) maxU - minU else 1.0
    val ySpan = if (maxQ - minQ > 1e-9) maxQ - minQ else 1.0
    return pareto.minByOrNull { entry ->
        val dx = (entry.utilization - targetU) / xSpan
        val dy = (entry.quality - targetQ) / ySpan
        dx * dx + dy * dy
    }
}

/**
 * Picks the entry minimizing the larger of `1 - x_norm` and `1 - y_norm`.
 * Ties go to the larger normalized sum, then to the higher utilization.
 */
private fun selectNearest(pareto: List<ParetoEntry>): ParetoEntry? {
    val minU = pareto.minOf { it.utilization }
    val maxU = pareto.maxOf { it.utilization }
    val minQ = pareto.minOf { it.quality }
    val maxQ = pareto.maxOf { it.quality }
    val rangeU = maxU - minU
    val rangeQ = maxQ - minQ
    // Example: normalized (1.0, 0.0) scores 1.0 and (0.6, 0.7) scores 0.4, so the entry least weak
    // on its worse axis wins.
    return pareto.minWithOrNull(
        compareBy<ParetoEntry> { minimaxPenalty(rangeU, minU, rangeQ, minQ, it) }
            .thenBy { sumPenalty(rangeU, minU, rangeQ, minQ, it) }
            .thenBy { -it.utilization },
    )
}

/**
 * Normalized position of [value] inside `[minimum, maximum]`, clamped to
 * [0, 1]. A zero-width range collapses to the midpoint rather than dividing
 * by zero.
 */
private fun unitPosition(value: Double, minimum: Double, maximum: Double): Double {
    return if (maximum - minimum > 1e-9) {
        ((value - minimum) / (maximum - minimum)).coerceIn(0.0, 1.0)
    } else {
        0.5
    }
}

/** Utilization axis normalized into the frontier range. */
private fun normX(range: Double, min: Double, entry: ParetoEntry): Double =
    if (range > 1e-9) (entry.utilization - min) / range else 1.0

/** Quality axis normalized into the frontier range. */
private fun normY(range: Double, min: Double, entry: ParetoEntry): Double =
    if (range > 1e-9) (entry.quality - min) / range else 1.0

/**
 * A flat axis normalizes to 1.0 for every entry and adds no penalty, so the other axis decides.
 */
private fun minimaxPenalty(rangeU: Double, minU: Double, rangeQ: Double, minQ: Double, entry: ParetoEntry): Double =
    maxOf(1.0 - normX(rangeU, minU, entry), 1.0 - normY(rangeQ, minQ, entry))

/**
 * The sum is negated so the ascending comparator prefers the larger normalized sum.
 */
private fun sumPenalty(rangeU: Double, minU: Double, rangeQ: Double, minQ: Double, entry: ParetoEntry): Double =
    -(normX(rangeU, minU, entry) + normY(rangeQ, minQ, entry))
