package com.taldarix.nightfront.scheduling

/**
 * A night's [NightFilterFeasibility] together with its two flag arrays.
 */
internal class NightFilterState(
    val feasibility: NightFilterFeasibility,
    val feasibleBins: BooleanArray,
    val usableNights: BooleanArray,
)
