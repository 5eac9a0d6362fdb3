package com.taldarix.nightfront.scheduling

/**
 * Genetic-algorithm budget presets, each pairing a population size with a generation count.
 */
public enum class GaBudget(public val label: String, public val population: Int, public val generations: Int) {
   FAST("Fast", 100, 200),
   BALANCED("Balanced", 400, 200),
   THOROUGH("Thorough", 400, 800);

   /**
    * Both values must match exactly. Population 400 alone fits both BALANCED and THOROUGH, and any
    * other pair yields null.
    */
   public companion object {
      /**
       * Returns the [GaBudget] matching the given `(population, generations)` pair, or `null`
       * if it doesn't correspond to one of the tiers.
       */
      public fun findByPopulationAndGenerations(population: Int, generations: Int): GaBudget? =
         GaBudget.entries.firstOrNull { it.population == population && it.generations == generations }
   }
}
