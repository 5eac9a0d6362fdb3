package com.taldarix.nightfront.scheduler

/**
 * Per-target feasibility over the session's nights, with the
 * reservation notes.
 */
data class FeasibilityReport(
    val nightCount: Int,
    val targets: List<TargetFeasibility>,
    val reservations: List<String>,
) {
    /** Targets without demand. */
    fun targetsWithoutDemand(): List<TargetFeasibility> =
        targets.filter { !it.anyFilterComplete }

    /** Targets with demand that are complete. */
    fun completedTargets(): List<TargetFeasibility> =
        targets.filter { it.anyFilterComplete && it.anyFilterDoneOrSkipped }

    /**
     * Targets with demand that are not feasible; empty when none of the
     * targets with demand is feasible.
     */
    fun infeasibleTargets(): List<TargetFeasibility> {
        val withDemand = targets.filter { it.anyFilterComplete }
        // If no target with demand is feasible, the result is empty rather than listing all of
        // them. It is also empty when no target has demand.
        if (withDemand.none { it.isFeasibleLongEnough() }) return emptyList()
        return withDemand.filter { !it.isFeasibleLongEnough() }
    }
}
