/*
 * Runs a genetic search that gives each target one gene value, then turns the best genome into a
 * seasonal plan. Night windows and rankings are computed once and shared by the
 * AllocationStatsCollector, which scores genomes through a ScoreCalculator, and by NightAllocator,
 * which builds the final plan. The evolver chains selection, crossover and mutation. After the set
 * number of generations, the final population is scored and ranked again before its top member is
 * read.
 */
package com.taldarix.nightfront.planning.allocation

import com.taldarix.genetic.CrossoverOperator
import com.taldarix.genetic.ElitistEvolver
import com.taldarix.genetic.Evolver
import com.taldarix.genetic.GeneSequence
import com.taldarix.genetic.Individual
import com.taldarix.genetic.MutationOperator
import com.taldarix.genetic.OperatorChain
import com.taldarix.genetic.Population
import com.taldarix.genetic.SelectionOperator
import com.taldarix.genetic.Solver
import com.taldarix.genetic.UniformGene
import com.taldarix.nightfront.model.seasonal.SeasonalHorizon
import com.taldarix.nightfront.scheduler.GeneticOperator
import com.taldarix.nightfront.scheduler.OperatorRngFactory
import com.taldarix.rng.LongRng
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/** Top-level entry: precompute, build ranks, run GA, allocate, and express the schedule as a plan. */
class SeasonalGaRunner(
    private val horizon: SeasonalHorizon
) {
    private val logger: Logger = LogManager.getLogger(SeasonalGaRunner::class.java)

    fun run(
        generations: Int = 200,
        populationSize: Int = 100,
        geneMin: Double = 0.05,
        geneMax: Double = 0.8,
        mutationRate: Double = 0.05,
        completionWeight: Double = 0.6,
        qualityWeight: Double = 0.4,
        plannedWeight: Double = 1.0,
        finishBonusWeight: Double = 0.0,
        completionInfluenceWeight: Double = 0.0,
        stepSec: Long = 900L,
        steadyState: Boolean = true,
        rng: LongRng? = null
    ): GaResult {
        // Both checks throw IllegalArgumentException before any precompute or search work starts.
        require(horizon.targets.isNotEmpty()) { "No targets for seasonal planning" }
        require(horizon.nights > 0) { "Horizon must span at least one night" }

        // stepSec is the sampling interval in seconds for visibility and altitude; the default 900
        // is fifteen minutes.
        val windows = SeasonalPlanner.precompute(horizon, stepSec)
        val ranks = SeasonalPlanner.buildRankings(windows)

        logger.info(
            "Starting seasonal GA: ${horizon.targets.size} targets, ${horizon.nights} nights, pop=$populationSize, gen=$generations"
        )
        // The gene and each operator get their own rng, looked up by GeneticOperator in one
        // factory built from the optional rng argument.
        val rngs = OperatorRngFactory(rng)
        val gene = UniformGene(0.0, 1.0, mutationRate, rngs.rngFor(GeneticOperator.GENE))
        val prototype = Individual(1)
        // one gene per target, all built from the same gene
        prototype.setGenome(GeneSequence(List(horizon.targets.size) { gene }))
        prototype.setGeneMin(geneMin)
        prototype.setGeneMax(geneMax)

        val scorer =
            ScoreCalculator(
                completionWeight = completionWeight,
                qualityWeight = qualityWeight,
                plannedWeight = plannedWeight,
                finishBonusWeight = finishBonusWeight,
                completionInfluenceWeight = completionInfluenceWeight
            )
        // The collector is the evaluator during evolution and also supplies the statistics
        // returned in GaResult.
        val stats = AllocationStatsCollector(horizon, windows, ranks, scorer)
        val factory =
            Population(prototype).apply {
                setInitialSize(populationSize)
                setEliteCount(1)
            }
        val engine: Evolver = if (steadyState) ElitistEvolver() else Evolver()
        engine.setOperators(
            OperatorChain(
                SelectionOperator(rngs.rngFor(GeneticOperator.SELECTION)),
                CrossoverOperator(rngs.rngFor(GeneticOperator.CROSSOVER)),
                MutationOperator(rngs.rngFor(GeneticOperator.MUTATOR))
            )
        )
        engine.setEvaluator(stats)
        engine.addPopulation(factory)

        val controller = Solver()
        controller.setEvolver(engine)
        controller.setGenerations(generations)
        controller.run()

        // Population 0 is the only population added above. It is evaluated and ranked again, and
        // the member at index 0 after rankMembers is taken as the best.
        val pop = engine.getPopulation(0)
        pop.evaluate(stats)
        pop.rankMembers()
        val best = pop.individuals()[0]
        // The !! throws NullPointerException if the best individual has no genotype.
        val bestGenome = best.genotype()!!
        val plan = NightAllocator.allocate(bestGenome, horizon, windows, ranks)
        // fitness is minimised; the score is its complement
        val bestScore = 1.0 - best.objective(0)
        // For example, an objective of 0.25 gives a logged and returned score of 0.75.
        logger.info("Seasonal evolution complete. Best score: $bestScore")
        return GaResult(plan, bestScore, stats.statistics)
    }
}
