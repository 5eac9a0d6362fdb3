/*
 * Drives the com.taldarix.genetic solver directly on a six-gene problem with two conflicting
 * objectives. The solve helper builds per-operator random sources from a replication seed string,
 * chains selection, crossover and mutation into an ElitistEvolver with optional seed genomes, and
 * runs fifteen generations unless a stop is requested first. Tests check that one seed reproduces
 * the final genomes and another does not, that rank-zero individuals form the non-dominated front
 * and come first, and how seed genomes and a stop request shape the population.
 */
package com.taldarix.nightfront.scheduler

import com.taldarix.genetic.CrossoverOperator
import com.taldarix.genetic.ElitistEvolver
import com.taldarix.genetic.EvolutionListener
import com.taldarix.genetic.GeneSequence
import com.taldarix.genetic.Individual
import com.taldarix.genetic.MutationOperator
import com.taldarix.genetic.OperatorChain
import com.taldarix.genetic.Population
import com.taldarix.genetic.SelectionOperator
import com.taldarix.genetic.Solver
import com.taldarix.genetic.UniformGene
import com.taldarix.nightfront.app.ReplicationSettings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class SolverTest {
    /** Two conflicting objectives over the gene mean, stored negated as SampleRecorder does. */
    private class TradeOff : EvolutionListener {
        /**
         * Counts collect calls; solve expects it to equal the last generation index plus one, 15
         * after a full run and 0 when stopped at -1.
         */
        var generations = 0

        override fun evaluate(individual: Individual) {
            // A higher mean lowers objective 0 but raises objective 1: mean 0.2 gives (-0.2,
            // -0.64), mean 0.8 gives (-0.8, -0.04), so neither dominates the other.
            val mean = (0 until individual.geneCount()).map(individual::gene).average()
            individual.setObjective(0, -mean)
            individual.setObjective(1, -(1.0 - mean) * (1.0 - mean))
        }

        override fun reset(individual: Individual) {}

        override fun begin(population: Population) {}

        override fun collect(population: Population) {
            generations++
        }
    }

    /** The GA set up as SessionPlanner sets it up, seeded through -Dnightfront.replication.seed. */
    private fun solve(seed: String?, seeds: List<Map<Int, Double>> = emptyList(), stop: Boolean = false): Pair<Solver, Population> {
        // readSeedValue is fed the seed string from the lambda, and the factory hands out a
        // generator per GeneticOperator.
        val sources = OperatorRngFactory(ReplicationSettings.readSeedValue { seed })
        // Genes range from 0 to 1, and all six share this gene definition and its random source.
        val gene = UniformGene(0.0, 1.0, 0.2, sources.rngFor(GeneticOperator.GENE))
        val prototype = Individual(2).apply { setGenome(GeneSequence(List(6) { gene })) }
        val population = Population(prototype).apply {
            // The seed test expects exactly 20 members at the end.
            setInitialSize(20)
            setMaxSize(20)
        }
        val listener = TradeOff()
        val evolver = ElitistEvolver().apply {
            setOperators(
                OperatorChain(
                    SelectionOperator(sources.rngFor(GeneticOperator.SELECTION)),
                    CrossoverOperator(sources.rngFor(GeneticOperator.CROSSOVER)),
                    MutationOperator(sources.rngFor(GeneticOperator.MUTATOR)),
                ),
            )
            // SeedApplier takes maps from gene index to value and writes them into the first
            // individuals.
            setSeeder(SeedApplier(seeds))
            setEvaluator(listener)
            addPopulation(population)
        }
        val solver = Solver().apply {
            setEvolver(evolver)
            setGenerations(15)
            // With the stop flag set before run, no generation runs and currentGeneration stays
            // -1.
            setStopRequested(stop)
        }
        solver.run()
        assertEquals(solver.currentGeneration() + 1, listener.generations)
        return solver to evolver.getPopulation(0)
    }

    private fun genes(population: Population) = population.individuals().map { i -> (0 until i.geneCount()).map(i::gene) }

    @Test
    fun `a replication seed repeats the run and another seed does not`() {
        val (solver, first) = solve("42")
        // Fifteen generations are numbered 0 to 14.
        assertEquals(14, solver.currentGeneration())
        assertEquals(genes(first), genes(solve("42").second))
        assertNotEquals(genes(first), genes(solve("43").second))
    }

    @Test
    fun `rank zero is the non-dominated front, sorted first`() {
        val members = solve("7").second.individuals()
        fun dominates(a: Individual, b: Individual) =
            (0..1).all { a.objective(it) <= b.objective(it) } && (0..1).any { a.objective(it) < b.objective(it) }
        val front = members.filter { it.rank() == 0 }
        assertTrue(front.isNotEmpty())
        // All rank-zero members come before every other member in population order.
        assertEquals(front, members.take(front.size))
        assertFalse(front.any { a -> members.any { b -> dominates(b, a) } })
        // Every member outside the front must be dominated by some member.
        members.filter { it.rank() > 0 }.forEach { a -> assertTrue(members.any { b -> dominates(b, a) }) }
    }

    @Test
    fun `seed genomes fill the first individuals and a stop request ends the run before a generation`() {
        // Gene index 99 lies beyond the six genes, and the run must still succeed.
        val (solver, population) = solve("1", seeds = listOf(mapOf(0 to 0.25, 5 to 0.75, 99 to 1.0)), stop = true)
        assertEquals(-1, solver.currentGeneration())
        // No generation has run, so the seeded individual is found by its exact gene value.
        val first = population.individuals().first { it.gene(0) == 0.25 }
        assertEquals(0.75, first.gene(5))
        // Seeding does not grow the population past its size of 20.
        assertEquals(20, population.individuals().size)
    }
}
