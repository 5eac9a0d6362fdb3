package com.taldarix.nightfront.scheduler

/**
 * Named population/generation presets for the search.
 */
enum class SearchPreset(val label: String, val population: Int, val generations: Int) {
    FAST("Fast", 100, 200),
    BALANCED("Balanced", 200, 200),
    THOROUGH("Thorough", 200, 800);

    /**
     * Each SUPERSEDED key is the Pair(population, generations), because `a to b to P` groups from
     * the left. resolve returns unlisted pairs unchanged, so (400, 800) becomes (200, 800) but
     * (300, 100) stays (300, 100).
     */
    companion object {
        /**
         * Retired population/generation pairs, mapped to the preset whose
         * values replace them.
         */
        private val SUPERSEDED = mapOf(
            400 to 200 to BALANCED,
            400 to 800 to THOROUGH,
        )

        /** A preset matching the saved values exactly, if known. */
        fun find(population: Int, generations: Int): SearchPreset? =
            entries.firstOrNull { it.population == population && it.generations == generations }

        /** The preset these values were superseded by, if migratable. */
        fun findSuperseded(population: Int, generations: Int): SearchPreset? =
            SUPERSEDED[population to generations]

        /**
         * Migrate saved values: superseded pairs become their replacement's
         * values; anything else passes through unchanged.
         */
        fun resolve(population: Int, generations: Int): Pair<Int, Int> =
            findSuperseded(population, generations)
                ?.let { it.population to it.generations }
                ?: (population to generations)
    }
}
