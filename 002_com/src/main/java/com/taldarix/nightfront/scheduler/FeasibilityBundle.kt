package com.taldarix.nightfront.scheduler

/** A [NightFilterFeasibility] together with two per-bin flag arrays. */
internal class FeasibilityBundle(
    val feasibility: NightFilterFeasibility,
    val availableBins: BooleanArray,
    val reachableBins: BooleanArray,
)
