package com.taldarix.nightfront.scheduling

import com.taldarix.genetic.Gene
import com.taldarix.genetic.Population
import com.taldarix.genetic.PopulationInitializer

/**
 * Refills the population with freshly randomized chromosomes. The first chromosomes take
 * their gene values from [seeds] (one map of gene index to value per chromosome); indices
 * outside the gene are ignored.
 */
public class SeedInjector(private val seeds: List<Map<Int, Double>>) : PopulationInitializer() {
   override fun applySeeds(input: Population) {
      val population: Population = input
      // The population is rebuilt from scratch, so any earlier chromosomes are discarded.
      population.clear()
      val populationSize = population.targetSize()
      for (i in 0 until populationSize) {
         val chromo = population.prototype().newInstance()
         // Randomize before seeding so genes a seed does not list keep random values; seeds past
         // targetSize are never used.
         chromo.randomize()
         val seed = seeds.getOrNull(i)
         if (seed != null) {
            // A seeded chromosome must hold genes, or this throws.
            val block = chromo.genotype()!!
            for ((geneIdx, allele) in seed) {
               if (geneIdx in 0 until block.length()) {
                  block.set(geneIdx, Gene.Numeric(allele))
               }
            }
         }
         population.add(chromo)
      }
   }
}
