package com.taldarix.genetic

import com.taldarix.rng.LongRng

/** Evaluates individuals and watches each generation: [begin] before breeding, [collect] after. */
interface EvolutionListener {
    fun evaluate(individual: Individual)

    fun reset(individual: Individual)

    fun begin(population: Population)

    fun collect(population: Population)
}

/** Fills a population before the first generation: by default with randomized individuals. */
open class PopulationInitializer {
    open fun applySeeds(population: Population) {
        population.clear()
        repeat(population.targetSize()) {
            population.add(population.prototype().newInstance().apply { randomize() })
        }
    }
}

/** Binary tournament: the lower rank wins, then the larger crowding distance. */
class SelectionOperator(private val rng: LongRng) {
    internal fun select(from: List<Individual>): Individual {
        val a = from[rng.nextInt(from.size)]
        val b = from[rng.nextInt(from.size)]
        return if (BEST_FIRST.compare(a, b) <= 0) a else b
    }
}

/** Uniform crossover, taken with the first parent's crossover rate; else the child copies it. */
class CrossoverOperator(private val rng: LongRng) {
    internal fun cross(first: Individual, second: Individual): Individual {
        val child = first.copy()
        val genes = child.genotype() ?: return child
        if (rng.nextDouble() < first.crossoverRate) {
            for (i in 0 until genes.length()) if (rng.nextDouble() < 0.5) genes.put(i, second.gene(i))
        }
        return child
    }
}

/** With the individual's mutation rate, redraws each gene with that gene's own rate. */
class MutationOperator(private val rng: LongRng) {
    internal fun mutate(individual: Individual) {
        val genes = individual.genotype() ?: return
        if (rng.nextDouble() >= individual.mutationRate) return
        for (i in 0 until genes.length()) {
            val template = genes.templates[i]
            if (rng.nextDouble() < template.mutationRate) genes.put(i, individual.draw(template))
        }
    }
}

/** Selection, crossover and mutation, applied in that order to breed each child. */
class OperatorChain(
    private val selection: SelectionOperator,
    private val crossover: CrossoverOperator,
    private val mutation: MutationOperator,
) {
    internal fun breed(parents: List<Individual>, count: Int): List<Individual> =
        List(count) {
            crossover.cross(selection.select(parents), selection.select(parents)).also(mutation::mutate)
        }
}

/**
 * A generational GA: each generation's children replace the parents, less the population's elite
 * count of best parents, which are kept.
 */
open class Evolver {
    private var operators: OperatorChain? = null
    private var seeder = PopulationInitializer()
    private var evaluator: EvolutionListener? = null
    private val populations = mutableListOf<Population>()
    private var parallel = false

    fun setOperators(chain: OperatorChain) {
        operators = chain
    }

    fun setSeeder(initializer: PopulationInitializer) {
        seeder = initializer
    }

    fun setEvaluator(listener: EvolutionListener) {
        evaluator = listener
    }

    /** Evaluates individuals on parallel threads; the listener must then be thread-safe. */
    fun setParallel(enabled: Boolean) {
        parallel = enabled
    }

    fun addPopulation(population: Population) {
        populations.add(population)
    }

    fun getPopulation(index: Int): Population = populations[index]

    internal fun start() {
        for (population in populations) {
            population.parallel = parallel
            seeder.applySeeds(population)
            evaluator?.let(population::evaluate)
            population.rankMembers()
        }
    }

    internal fun step() {
        val chain = checkNotNull(operators) { "No operators set" }
        for (population in populations) {
            evaluator?.begin(population)
            val parents = population.individuals().toList()
            val size = population.targetSize()
            val children = chain.breed(parents, size)
            evaluator?.let { evaluateAll(children, it, parallel) }
            population.replaceWith(survivors(parents, children, size, population.eliteCount))
            evaluator?.collect(population)
        }
    }

    /** [parents] come ranked best first. */
    protected open fun survivors(parents: List<Individual>, children: List<Individual>, size: Int, elite: Int): List<Individual> =
        parents.take(elite) + children.take(size - elite.coerceAtMost(size))
}

/** Keeps the best of parents and children together, by non-dominated rank and crowding distance. */
class ElitistEvolver : Evolver() {
    override fun survivors(parents: List<Individual>, children: List<Individual>, size: Int, elite: Int): List<Individual> {
        val all = parents + children
        rankFronts(all)
        return all.sortedWith(BEST_FIRST).take(size)
    }
}

/** Runs an [Evolver] for a number of generations, or until a stop is requested. */
class Solver {
    private var evolver: Evolver? = null
    private var generations = 0

    @Volatile private var stopRequested = false

    @Volatile private var current = -1

    fun setEvolver(value: Evolver) {
        evolver = value
    }

    fun setGenerations(count: Int) {
        generations = count
    }

    fun setStopRequested(stop: Boolean) {
        stopRequested = stop
    }

    fun isStopRequested(): Boolean = stopRequested

    /** Index of the last completed generation, -1 before the first. */
    fun currentGeneration(): Int = current

    fun run() {
        val target = checkNotNull(evolver) { "No evolver set" }
        target.start()
        for (generation in 0 until generations) {
            if (stopRequested) break
            target.step()
            current = generation
        }
    }
}
