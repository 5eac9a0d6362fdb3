package com.taldarix.nightfront.planning.allocation

import com.taldarix.genetic.stats.GenerationStats
import com.taldarix.nightfront.model.seasonal.SeasonalPlan

/** Result of [SeasonalGaRunner.run]: the best plan, its score and the per-generation score statistics. */
data class GaResult(
    val plan: SeasonalPlan,
    val bestScore: Double,
    val statistics: List<GenerationStats>,
)
