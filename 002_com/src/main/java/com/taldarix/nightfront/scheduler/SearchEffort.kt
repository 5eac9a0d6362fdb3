package com.taldarix.nightfront.scheduler

/**
 * Scheduling effort presets that map to GA size/generation counts.
 */
enum class SearchEffort(
    val label: String,
    val population: Int,
    val generations: Int
) {
    /**
     * Population times generations is 2,000, 5,000 and 20,000 respectively.
     */
    FAST("Fast", population = 10, generations = 200),
    BALANCED("Balanced", population = 50, generations = 100),
    THOROUGH("Thorough", population = 100, generations = 200);

    companion object {
        /**
         * Parse a preset name or label back to a preset, case-insensitively.
         */
        fun fromLabel(value: String): SearchEffort? = entries.find {
            // Accepts either the constant name or the label. Unknown input returns null.
            it.name.equals(value, ignoreCase = true) || it.label.equals(value, ignoreCase = true)
        }
    }
}
