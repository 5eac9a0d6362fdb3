package com.taldarix.nightfront.scheduler

/**
 * How a bin from the Pareto frontier is chosen.
 *
 * Multi-objective optimization (utilization vs. quality) has no single correct
 * answer — it produces a Pareto frontier where every entry is a valid tradeoff.
 * [SelectionMode] lets the caller replace the closest-to-ideal heuristic with a
 * single-criterion pick along one axis of the frontier.
 */
enum class SelectionMode(val label: String, val cliToken: String) {
    /**
     * Closest to the user's (utilization, quality) preference on the Pareto
     * frontier.
     */
    BALANCED("Balanced", "balanced"),

    /** Highest-quality bin on the Pareto frontier. Ties break on utilization. */
    MAX_QUALITY("Max Quality", "max-quality"),

    /** Highest-utilization bin on the Pareto frontier. Ties break on quality. */
    MAX_UTILIZATION("Max Utilization", "max-utilization");

    /**
     * This companion object is empty so that extension functions can be declared on
     * SelectionMode.Companion.
     */
    companion object
}
