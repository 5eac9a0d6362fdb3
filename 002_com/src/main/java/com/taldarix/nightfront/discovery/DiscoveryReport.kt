package com.taldarix.nightfront.discovery

/**
 * Timing and funnel counts for one discovery run: how many objects were gate-screened and how
 * many got the real placement solve.
 */
data class DiscoveryReport(
    val considered: Int,        // catalog objects entering the analytic gate
    val passedEverUp: Int,      // cleared the ever-up-at-this-min-altitude test
    val passedOpportunity: Int, // cleared the opportunity-budget test too
    val exactlyScored: Int,     // got the real within-window placement solve
    val climateApplied: Boolean,
    val fRatioKnown: Boolean,
    val elapsedMs: Long,
    val region: DiscoveryRegion?,
)
