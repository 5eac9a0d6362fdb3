package com.taldarix.nightfront.scheduling

import com.taldarix.genetic.CrossoverOperator
import com.taldarix.genetic.ElitistEvolver
import com.taldarix.genetic.GeneSequence
import com.taldarix.genetic.Individual
import com.taldarix.genetic.MutationOperator
import com.taldarix.genetic.OperatorChain
import com.taldarix.genetic.Population
import com.taldarix.genetic.SelectionOperator
import com.taldarix.genetic.Solver
import com.taldarix.genetic.UniformGene
import com.taldarix.rng.LongRng
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.ParetoEntry
import com.taldarix.nightfront.dispatch.plan.PlanStrategy
import kotlin.concurrent.thread
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Entry point for running the MOGA scheduler.
 *
 * Builds a genome over the session's time-bin grid, evolves it, and decodes and
 * scores the non-dominated individuals into a [GaSolveResult].
 */
class GaSolver(private val schedule: ImagingSession) {

    private val log: Logger = LogManager.getLogger(GaSolver::class.java)

    /**
     * @param budgetSeconds optional wall-clock cap — when it elapses, the runner is
     *   asked to stop. The result's [GaSolveResult.generationsCompleted] and
     *   [GaSolveResult.budgetBound] report what actually ran.
     * @param dwellScale non-null doubles the genome length; passed to the
     *   [GenomeDecoder] (1.0 when null).
     * @param unpinPanelDwell passed to the [GenomeDecoder].
     * @param strategies seed builders (see [PlanStrategy]); their non-empty recorded
     *   plans seed the population.
     * @param outcome passed to the [RngSeedTable].
     */
    fun solve(
        generations: Int = 500,
        population: Int = 150,
        mutationRate: Double = 0.05,
        crossoverRate: Double = 0.8,
        geneMutationRate: Double = 0.05,
        parallel: Boolean = true,
        budgetSeconds: Long? = null,
        dwellScale: Double? = null,
        unpinPanelDwell: Boolean = false,
        strategies: List<PlanStrategy> = listOf(PlanStrategy.GREEDY),
        outcome: LongRng? = null,
    ): GaSolveResult {
        val timeBlocks = schedule.scheduledTargets
        // Fails before any timing or bin building when the session has no scheduled targets.
        if (timeBlocks.isEmpty()) throw SchedulingException("No imaging blocks to schedule")

        val startNanos = System.nanoTime()
        val bins = GenomeDecoder.createBins(schedule)
        // Times only bin creation. Integer division truncates, so a 0.9 ms build reports 0.
        val precomputeMillis = (System.nanoTime() - startNanos) / 1_000_000
        if (bins.isEmpty()) throw SchedulingException("No schedulable time bins (check twilight ranges)")

        log.info(
            "Starting MOGA: ${timeBlocks.size} blocks, ${bins.size} time bins (${GenomeDecoder.dwellLimit(schedule)}s each) over ${schedule.twilightRanges.size} night(s), precompute ${precomputeMillis}ms, pop=$population, gen=$generations",
        )

        // One seed table for every operator.
        val rng = RngSeedTable(outcome)
        // Dwell-scale mode doubles the genome.
        val chromosomes = bins.size * (if (dwellScale != null) 2 else 1)
        // Every gene position gets this same UniformGene instance, with values in 0.0..1.0 and the
        // GENE seed.
        val geneTemplate = UniformGene(0.0, 1.0, geneMutationRate, rng.seedFor(GaOperator.GENE))
        val chromosomePrototype: Individual = run {
            Individual(2).apply {
                setGenome(GeneSequence(List(chromosomes) { geneTemplate }))
                setMutationRate(mutationRate)
                setCrossoverRate(crossoverRate)
            }
        }
        val decoder = GenomeDecoder(bins = bins, dwellScale = dwellScale ?: 1.0, unpinPanelDwell = unpinPanelDwell)
        val scoring = FilterSelection(schedule, bins)
        val statsCollector = StatsCollector(decoder = decoder, provider = scoring)
        val initialPopulation: Population = run {
            Population(chromosomePrototype).apply {
                // Duplicates are allowed while evolving; identical genomes are removed only from
                // the final front below.
                setInitialSize(population)
                setMaxSize(population)
            }
        }
        val algorithmBuilder = ElitistEvolver().apply {
            setParallel(parallel)
            setOperators(
                OperatorChain(
                    SelectionOperator(rng.seedFor(GaOperator.SELECTION)),
                    CrossoverOperator(rng.seedFor(GaOperator.CROSSOVER)),
                    MutationOperator(rng.seedFor(GaOperator.MUTATOR)),
                ),
            )
            // The seed layout flag uses the same dwell-scale test that doubled the genome length
            // above.
            val planSeeds = strategies
                .map { it.record(schedule, bins).selectionWithLocks(dwellScale != null) }
                // never splice an empty plan seed
                .filter { it.isNotEmpty() }
            setSeeder(SeedInjector(planSeeds))
            setEvaluator(statsCollector)
            addPopulation(initialPopulation)
        }
        val gaFacade = Solver().apply {
            setEvolver(algorithmBuilder)
            setGenerations(generations)
        }

        // Wall-clock budget: a daemon watcher asks the runner to stop once the deadline passes.
        val budgetWatcher: Thread? = if (budgetSeconds != null) {
            // For budgetSeconds = 30 the deadline is 30_000_000_000 ns after now.
            val deadline = System.nanoTime() + budgetSeconds * 1_000_000_000L
            thread(isDaemon = true, name = "nightfront-ga-budget") {
                try {
                    // Polls every 100 ms, so the stop request can land up to about 100 ms after
                    // the deadline.
                    while (System.nanoTime() < deadline) Thread.sleep(100)
                    gaFacade.setStopRequested(true)
                } catch (ignored: InterruptedException) {
                    // the run finished before the deadline
                }
            }
        } else {
            null
        }
        try {
            gaFacade.run()
        } finally {
            // Interrupting wakes the sleeping watcher so it exits instead of polling on after
            // evolve returns or throws.
            budgetWatcher?.interrupt()
        }
        // Stopped alone is not enough: without a budget there is no watcher, so this stays false.
        val budgetBound = budgetSeconds != null && gaFacade.isStopRequested()
        // The reported count is the runner's current iteration plus one, so iteration 41 reports
        // 42 generations.
        val generationsCompleted = gaFacade.currentGeneration() + 1
        if (budgetSeconds != null) {
            log.info("Budget ${budgetSeconds}s: completed $generationsCompleted of $generations generations (${if (budgetBound) "budget-bound" else "reached generation cap"})")
        }

        // Throws NullPointerException if the algorithm holds no population at index 0.
        val finalPopulation = algorithmBuilder.getPopulation(0)!! as Population
        // The rank() and score() values read below come from this evaluation of the final
        // population.
        finalPopulation.evaluate(statsCollector)
        finalPopulation.rankMembers()

        // Rank 0 keeps only non-dominated individuals, which are then ordered best score first.
        val paretoFront = finalPopulation.individuals()
            .filter { it.rank() == 0 }
            .sortedWith(ScoreComparator())

        // Dedupe by genotype to avoid duplicate schedules.
        val uniqueFront = mutableListOf<Individual>().apply {
            val seen = HashSet<List<Any?>>()
            paretoFront.forEach { individual ->
                val genome = (0 until individual.geneCount()).map(individual::gene)
                // Keeps the first of each identical genome, which after the sort is the
                // highest-scoring copy. This relies on gene equality.
                if (seen.add(genome)) add(individual)
            }
        }

        log.info("Evolution complete. Pareto front size: ${paretoFront.size} (${uniqueFront.size} distinct, ${paretoFront.size - uniqueFront.size} duplicates dropped)")

        // Decode each Pareto solution and score it on both objectives.
        val paretoSolutions = uniqueFront.map { individual ->
            val decoded = decoder.decodeGenome(individual, schedule)
            val util = scoring.utilizationOf(decoded)
            val dwellQuality = scoring.qualityOf(decoded)
            // Both objectives are recomputed from the decoded schedule. The GA score is carried
            // separately in the ParetoEntry.
            val finalSchedule = decoded.copy(fitnessObjectives = doubleArrayOf(util, dwellQuality))
            ParetoEntry(util, dwellQuality, finalSchedule, individual.score())
        }

        return GaSolveResult(
            paretoFront = paretoSolutions,
            utilizationStats = statsCollector.getSelectionStats(),
            qualityStats = statsCollector.getDwellStats(),
            feasibleWindowSec = scoring.feasibleWindowSec,
            maxAchievableBoost = scoring.maxAchievableBoost,
            generationsCompleted = generationsCompleted,
            budgetBound = budgetBound,
            binCount = bins.size,
            precomputeMillis = precomputeMillis,
            scoring = scoring,
        )
    }

    /** Descending score: best individuals first. */
    private class ScoreComparator : Comparator<Individual> {
        /**
         * The arguments are swapped to sort descending.
         */
        override fun compare(first: Individual, second: Individual): Int =
            compareValues(second.score(), first.score())
    }

    companion object
}
