package com.taldarix.nightfront.scheduling

import com.taldarix.genetics.Allele
import com.taldarix.genetics.Population
import com.taldarix.genetics.PopulationOperator
import com.taldarix.genetics.VectorGene

/**
 * Refills the population with freshly randomized chromosomes. The first chromosomes take
 * their gene values from [seeds] (one map of gene index to value per chromosome); indices
 * outside the gene are ignored.
 */
public class SeedInjector(private val seeds: List<Map<Int, Double>>) : PopulationOperator() {
   override fun operate(input: Population) {
      val population: Population = input
      // The population is rebuilt from scratch, so any earlier chromosomes are discarded.
      population.clear()
      val populationSize = population.targetSize()
      for (i in 0 until populationSize) {
         val chromo = population.chromosomeFactory().newChromosome()
         // Randomize before seeding so genes a seed does not list keep random values; seeds past
         // targetSize are never used.
         chromo.randomize()
         val seed = seeds.getOrNull(i)
         if (seed != null) {
            // A seeded chromosome must hold a VectorGene, or this cast throws.
            val block = chromo.gene()!! as VectorGene
            for ((geneIdx, allele) in seed) {
               if (geneIdx in 0 until block.size()) {
                  block.set(geneIdx, Allele.Real(allele))
               }
            }
         }
         population.add(chromo)
      }
   }
}
