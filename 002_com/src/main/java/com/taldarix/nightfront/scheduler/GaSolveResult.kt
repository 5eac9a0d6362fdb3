package com.taldarix.nightfront.scheduler

import com.taldarix.genetic.stats.GenerationStats
import com.taldarix.nightfront.model.ParetoEntry
import com.taldarix.nightfront.model.Target

/** Result bundle from a GA solve. */
data class GaSolveResult(
    val paretoFront: List<ParetoEntry>,
    val utilizationStats: List<GenerationStats>,
    val qualityStats: List<GenerationStats>,
    val feasibleWindowSec: Map<Target, Long> = emptyMap(),
    val maxAchievableBoost: Double = 0.0,
    val generationsCompleted: Int = 0,
    val budgetBound: Boolean = false,
    /** Number of schedulable bins. */
    val binCount: Int = 0,
    /** Milliseconds spent in the precompute phase. */
    val precomputeMillis: Long = 0L,
    /** The scoring view the front was evaluated under, or null. */
    val scoring: ScoreCalculator? = null,
    /** The (possibly masked) bins the solve planned over, or null. */
    val planningBins: List<BinInfo>? = null,
    /** The bins before masking, or null. */
    val unmaskedBins: List<BinInfo>? = null,
)
