package com.taldarix.nightfront.astro

import java.time.LocalDate

/**
 * A contiguous run of feasible ephemeris dates, as found by
 * NightWindowFinder.findFeasibleWindow: either the run containing the sample
 * nearest the anchor, or the next feasible run after it.
 */
data class FeasibleWindow(
    val startDate: LocalDate,
    val endDate: LocalDate,
    /**
     * True when the run contains the sample nearest the anchor; false when it
     * is the next feasible run after an infeasible anchor sample.
     */
    val currentlyFeasible: Boolean,
    /** True when the run starts at the first sample or the sample before it has a known position. */
    val startKnown: Boolean,
    /** True when the run ends at the last sample or the sample after it has a known position. */
    val endKnown: Boolean,
)
