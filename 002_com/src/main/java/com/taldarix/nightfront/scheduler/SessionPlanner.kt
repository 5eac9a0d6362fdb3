/*
 * Plans an imaging session with a genetic algorithm, unless NightScheduler accepts the session and
 * plans it instead. The GA path precomputes the time bins and builds one genome template sized
 * from them. It seeds the first population from the strategies and evolves it under an optional
 * wall-time watchdog. It then turns the distinct rank-0 members into Pareto entries. The decoder,
 * score calculator and recorder are all built from the same planning bins, and the recorder's
 * series and the scorer's counts end up in the returned result.
 */
package com.taldarix.nightfront.scheduler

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
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.ParetoEntry
import com.taldarix.nightfront.planning.generation.PlanStrategy
import com.taldarix.rng.LongRng
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Runs the multi-objective GA that plans an [ImagingSession] and returns its
 * Pareto front as a [GaSolveResult]. Sessions that [NightScheduler] handles
 * are delegated to it.
 */
internal class SessionPlanner(
    private val session: ImagingSession,
) {
    private val log: Logger = LogManager.getLogger(SessionPlanner::class.java)

    /**
     * Plans the session. [strategies] provide seed genomes for the first
     * population; a non-null [warmStartBias] doubles the genome length; a
     * non-null [budgetSeconds] stops the GA once that much wall time has passed.
     */
    fun plan(
        generations: Int = 500,
        population: Int = 150,
        mutationRate: Double = 0.05,
        crossoverRate: Double = 0.8,
        geneMutationRate: Double = 0.05,
        elitist: Boolean = true,
        parallel: Boolean = false,
        budgetSeconds: Long? = null,
        warmStartBias: Double? = null,
        strategies: List<PlanStrategy> = listOf(PlanStrategy.GREEDY),
        rng: LongRng? = null,
        filterNames: Set<String> = session.lockedTargetIds,
        nightIndex: Int? = null,
    ): GaSolveResult {
        // Used only in the start log, as the block count.
        val n = session.lockRuns.size
        // Delegation is checked first, so on this path only filterNames and nightIndex reach
        // NightScheduler and every GA parameter is ignored.
        if (NightScheduler.isSchedulable(session, nightIndex)) {
            return NightScheduler.schedule(session, filterNames, nightIndex)
        }
        // Blocked sessions fail here, before any bins are built.
        SchedulePlanner.planningBlockReason(session)?.let { reason ->
            throw InfeasibleScheduleException(reason)
        }
        // Precompute: optimization bins and the planning result built from them.
        val t0 = System.nanoTime()
        val inputs = ScheduleDecoder.buildBins(session)
        val planningResult = SchedulePlanner.planningResult(session, inputs, filterNames)
        val planning = planningResult.planning
        // The precompute time covers bin building and the planning result only, not the GA.
        val precomputeMs = (System.nanoTime() - t0) / 1_000_000
        // An empty planning list would give a zero-length genome, so the call fails early instead.
        if (planning.isEmpty()) {
            throw InfeasibleScheduleException(
                "No schedulable time bins (check twilight ranges)",
            )
        }
        log.info(
            "Starting MOGA: ${n} blocks, ${planning.size} time bins (${ScheduleDecoder.getStepSize(session)}s each) over ${session.twilightRanges.size} night(s), precompute ${precomputeMs}ms, pop=$population, gen=$generations",
        )

        val sources = OperatorRngFactory(rng)
        val geneGen = UniformGene(0.0, 1.0, geneMutationRate, sources.rngFor(GeneticOperator.GENE))
        // With a warm-start bias each bin gets two genes; for example, 120 planning bins give a
        // 240-gene genome.
        val dims = if (warmStartBias != null) planning.size * 2 else planning.size
        val chromosome = Individual(2).apply {
            setGenome(
                GeneSequence(
                    List(dims) { geneGen },
                ),
            )
            setMutationRate(mutationRate)
            setCrossoverRate(crossoverRate)
        }

        // Without a bias the dwell scale is 1.0.
        val decoder = ScheduleDecoder(planning, dwellScale = warmStartBias ?: 1.0)
        val scoreCalculator = ScoreCalculator(session, planningResult.scoring)
        // The recorder is the evaluator during evolution and again for the final population; its x
        // and y series become the utilization and quality stats.
        val recorder = SampleRecorder(decoder, scoreCalculator)

        val factory = Population(chromosome).apply {
            setInitialSize(population)
            // Initial and maximum size both equal `population`, so every generation keeps that
            // count.
            setMaxSize(population)
        }

        val baseEvolver = if (elitist) {
            ElitistEvolver()
        } else {
            Evolver()
        }
        val evolver = baseEvolver.apply {
            setParallel(parallel)
            // Each GA operator draws from its own random source.
            setOperators(
                OperatorChain(
                    SelectionOperator(sources.rngFor(GeneticOperator.SELECTION)),
                    CrossoverOperator(sources.rngFor(GeneticOperator.CROSSOVER)),
                    MutationOperator(sources.rngFor(GeneticOperator.MUTATOR)),
                ),
            )
        }
        // Seed genomes from the strategies; strategies that produce nothing are skipped.
        val seeds =
            strategies
                .map { strategy -> strategy.record(session, planning).selectionWithLocks(warmStartBias != null) }
                .filter { it.isNotEmpty() }
        // Seeds are built with the same warmStartBias != null condition that doubled the genome
        // length; the list can be empty if every strategy yields nothing.
        evolver.setSeeder(SeedApplier(seeds))
        evolver.setEvaluator(recorder)
        evolver.addPopulation(factory)

        val solver = Solver().apply {
            setEvolver(evolver)
            setGenerations(generations)
        }
        // Optional wall-time budget: a watchdog thread raises the solver's
        // stop flag once the deadline has passed.
        val budgetWatchdog =
            budgetSeconds?.let { seconds ->
                val deadlineNanos = System.nanoTime() + seconds * 1_000_000_000L
                Thread {
                    try {
                        // The loop polls every 100 ms, so the stop flag can be raised up to about
                        // 100 ms after the deadline, and the solver reacts at its own pace.
                        while (System.nanoTime() < deadlineNanos) {
                            Thread.sleep(100)
                        }
                        solver.setStopRequested(true)
                    } catch (e: InterruptedException) {
                        // Interrupted once the solve has finished.
                    }
                }.apply {
                    // As a daemon thread it cannot keep the JVM alive if the interrupt below is
                    // never reached.
                    isDaemon = true
                    name = "nightfront-ga-budget"
                    start()
                }
            }
        try {
            solver.run()
        } finally {
            // Runs whether the solve ends normally or throws; the interrupt ends the sleep loop,
            // and the catch block swallows it, so the stop flag is not set after the solve.
            budgetWatchdog?.interrupt()
        }
        // True only when a budget was given and the stop flag was raised, so a run that hits the
        // generation cap reports false.
        val stoppedOnBudget = budgetSeconds != null && solver.isStopRequested()
        // Adds one to turn the current generation value into a count, so a value of 499 reports
        // 500 completed generations.
        val completedGens = solver.currentGeneration().toInt() + 1
        if (budgetSeconds != null) {
            log.info(
                "Budget ${budgetSeconds}s: completed $completedGens of $generations generations (${if (stoppedOnBudget) "budget-bound" else "reached generation cap"})",
            )
        }

        // Re-evaluate and rank the final population, keep rank 0 best-first,
        // then drop members whose genes are identical.
        val finalPopulation = evolver.getPopulation(0)!! as Population
        // The population is scored again here before ranking, so the ranks and scores come from
        // the final genomes.
        finalPopulation.evaluate(recorder)
        finalPopulation.rankMembers()
        // Rank 0 is kept as the front and sorted best score first.
        val paretoBins =
            finalPopulation
                .individuals()
                .filter { it.rank() == 0 }
                .sortedByDescending { it.score() }
        // distinctBy keeps the first member of each gene list, so of two identical genomes the
        // higher-scoring one survives.
        val distinctBins =
            paretoBins.distinctBy { bin ->
                (0 until bin.geneCount()).map { bin.gene(it) }
            }
        log.info(
            "Evolution complete. Pareto front size: ${paretoBins.size} (${distinctBins.size} distinct, ${paretoBins.size - distinctBins.size} duplicates dropped)",
        )

        val entries: List<ParetoEntry> =
            distinctBins.map { bin ->
                val genome = decoder.decodeGenome(bin, session)
                // The two objectives are recomputed from the decoded genome and written into its
                // fitnessObjectives, and the GA score is carried alongside.
                val primary = scoreCalculator.evaluateProjection(genome)
                val secondary = scoreCalculator.evaluateSmoothed(genome)
                ParetoEntry(
                    primary,
                    secondary,
                    genome.copy(fitnessObjectives = doubleArrayOf(primary, secondary)),
                    bin.score(),
                )
            }

        return GaSolveResult(
            paretoFront = entries,
            utilizationStats = recorder.xSeries,
            qualityStats = recorder.ySeries,
            feasibleWindowSec = scoreCalculator.counts,
            maxAchievableBoost = scoreCalculator.threshold,
            generationsCompleted = completedGens,
            budgetBound = stoppedOnBudget,
            binCount = planning.size,
            precomputeMillis = precomputeMs,
            scoring = scoreCalculator,
            planningBins = planning,
            unmaskedBins = planningResult.unmasked,
        )
    }

    companion object
}
