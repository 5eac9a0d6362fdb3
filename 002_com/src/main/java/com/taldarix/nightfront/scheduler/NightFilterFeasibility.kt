package com.taldarix.nightfront.scheduler

/**
 * Feasibility of one candidate night: the number of feasible bins, the
 * [reason] for the classification, and the altitude and separation
 * figures that go with it.
 */
data class NightFilterFeasibility(
    val nightIdx: Int,
    val feasibleBins: Int,
    val reason: SkipReason,
    val peakAltitudeDeg: Double,
    val bestSeparationDeg: Double,
    val requiredSeparationDeg: Double,
)
