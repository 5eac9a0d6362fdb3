package com.taldarix.nightfront.planning.allocation

import com.taldarix.genetic.EvolutionListener
import com.taldarix.genetic.Individual
import com.taldarix.genetic.Population
import com.taldarix.genetic.stats.GenerationStats
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.seasonal.SeasonalHorizon
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Evaluates each analysis by allocating its label with [NightAllocator] and storing 1 − score as its fitness,
 * and accumulates per-iteration [com.taldarix.genetic.stats.GenerationStats].
 *
 * Per-iteration statistics (max, min, avg, standard deviation of 1 − fitness over finite fitness values)
 * are recorded once per iteration. The caller retrieves the collected history via [statistics].
 */
class AllocationStatsCollector(
    private val horizon: SeasonalHorizon,
    private val windows: List<NightWindow>,
    private val visibilityByTarget: Map<Target, Map<LocalDate, Int>>,
    private val scorer: ScoreCalculator
) : EvolutionListener {
    val statistics: MutableList<GenerationStats> = mutableListOf<GenerationStats>()
    private var iteration = 0

    override fun evaluate(analysis: Individual) {
        // A null genotype throws here.
        val plan = NightAllocator.allocate(analysis.genotype()!!, horizon, windows, visibilityByTarget)
        // Fitness is 1 − score, so a lower fitness means a higher score.
        val diversityError = 1.0 - scorer.score(plan)
        analysis.setObjective(0, diversityError)
    }

    override fun reset(analysis: Individual) {
        // no per-analysis state
    }

    override fun begin(iterationInfo: Population) {
        // nothing to do
    }

    override fun collect(iterationInfo: Population) {
        val errors: MutableList<Double> = mutableListOf<Double>()
        for (analysis in iterationInfo.individuals()) {
            val error: Double = analysis.objective(0)
            // NaN and infinite fitness values fail this test and are left out of the statistics.
            if (abs(error) <= Double.Companion.MAX_VALUE) {
                // Converted back to the score, so the statistics describe scores rather than
                // fitness.
                errors.add(1.0 - error)
            }
        }

        if (!errors.isEmpty()) {
            val max = errors.max()
            val min = errors.min()
            val average = errors.average()

            var variance = 0.0
            for (e in errors) {
                variance += (e - average) * (e - average)
            }
            // Population standard deviation: divides by the count, not count − 1.
            val std = sqrt(variance / errors.size)

            statistics.add(GenerationStats(iteration, max, min, average, std, GenerationStats.medianOf(errors)))
        }

        // Advances even when no value was finite, so recorded iteration numbers can have gaps.
        iteration++
    }
}
