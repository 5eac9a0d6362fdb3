package com.taldarix.nightfront.scheduling

import com.taldarix.genetic.stats.GenerationStats
import com.taldarix.nightfront.model.ParetoEntry
import com.taldarix.nightfront.model.Target

/**
 * Output of one [GaSolver.solve] run.
 *
 * @property paretoFront non-dominated schedules found, deduplicated by genome, each
 *   scored for utilization and quality.
 * @property utilizationStats per-generation statistics of the utilization objective.
 * @property qualityStats per-generation statistics of the quality objective.
 * @property feasibleWindowSec feasible window per target (s).
 * @property maxAchievableBoost the scoring core's maximum achievable boost.
 * @property generationsCompleted generations actually evolved — fewer than the
 *   requested count when [GaSolver.solve]'s `budgetSeconds` bound the run.
 * @property budgetBound `true` iff a wall-clock budget was set **and fired**; `false`
 *   when the run completed on the generation cap or no budget was set.
 * @property binCount size of the time-bin grid the GA evolved on.
 * @property precomputeMillis time spent building the time-bin grid.
 * @property scoring the scoring core for per-session quality lookups in the dashboard
 */
data class GaSolveResult(
    val paretoFront: List<ParetoEntry>,
    val utilizationStats: List<GenerationStats>,
    val qualityStats: List<GenerationStats>,
    val feasibleWindowSec: Map<Target, Long>,
    val maxAchievableBoost: Double,
    val generationsCompleted: Int,
    val budgetBound: Boolean,
    val binCount: Int,
    val precomputeMillis: Long,
    val scoring: FilterSelection?,
)
