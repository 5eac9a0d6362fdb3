package com.taldarix.nightfront.astro

import java.time.LocalDate

/**
 * A contiguous date span during which a target is considered imageable.
 */
data class FeasibleWindow(
    val startDate: LocalDate,
    val endDate: LocalDate,
    val currentlyFeasible: Boolean,
)
