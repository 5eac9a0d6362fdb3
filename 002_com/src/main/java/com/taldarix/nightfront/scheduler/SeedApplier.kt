package com.taldarix.nightfront.scheduler

import com.taldarix.genetic.Gene
import com.taldarix.genetic.GeneSequence
import com.taldarix.genetic.Population
import com.taldarix.genetic.PopulationInitializer

/**
 * Fills the population with randomized individuals, overwriting genes of the
 * first individuals with the given seed values.
 */
class SeedApplier(private val seeds: List<Map<Int, Double>>) : PopulationInitializer() {

    override fun applySeeds(population: Population) {
        // Clearing first leaves exactly targetSize individuals afterwards.
        population.clear()
        val targetPopSize = population.targetSize()

        for (i in 0..< targetPopSize) {
            val chromosome = population.prototype().newInstance()
            chromosome.randomize()
            // Seed i goes to individual i. Seeds past the target size are unused, and individuals
            // without a seed stay fully random.
            val seed = seeds.getOrNull(i)
            if (seed != null) {
                // The genotype must be non-null, otherwise this throws.
                val genes = chromosome.genotype()!!
                for ((k, v) in seed) {
                    // Ignore seed indices outside the genotype
                    if (k in 0..<genes.length()) {
                        genes.set(k, Gene.Numeric(v))
                    }
                }
            }
            population.add(chromosome)
        }
    }
}
