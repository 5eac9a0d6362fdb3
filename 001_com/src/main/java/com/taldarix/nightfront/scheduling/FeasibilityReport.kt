package com.taldarix.nightfront.scheduling

/**
 * The diagnostic report: the number of twilight nights and, per target, the per-filter,
 * per-night feasibility.
 */
data class FeasibilityReport(
    /** Number of twilight nights in the window. */
    val nightCount: Int,
    /** One entry per target, in input order. */
    val targets: List<TargetFeasibility>,
) {
    /** Targets with no unmet filter. */
    val scheduleSafeTargets: List<TargetFeasibility>
        get() = targets.filter { !it.anyFilterUnmet() }

    /** Targets with an unmet filter that are also flagged. */
    val partialTargets: List<TargetFeasibility>
        get() = targets.filter { it.anyFilterUnmet() && it.anyFilterFlagged() }

    /**
     * Targets with an unmet filter that lack enough time; empty when no target with an unmet
     * filter has enough time.
     */
    val likelyBlockedTargets: List<TargetFeasibility>
        get() {
            val infeasible = targets.filter { it.anyFilterUnmet() }
            // When no unmet target has enough time, the result is empty rather than every unmet
            // target; otherwise it holds the unmet targets without enough time.
            if (infeasible.none { it.hasEnoughTime() }) return emptyList()
            return infeasible.filterNot { it.hasEnoughTime() }
        }
}
