package com.taldarix.nightfront.ninalog

import java.time.LocalDate

/** The night choice: either already chosen, or the nights on offer. */
sealed interface NightChoice {
    data object Chosen : NightChoice

    /** The nights on offer, with the counts of plans and kept plans. */
    data class Nights(
        val nights: List<LocalDate>,
        val mostRecent: Boolean,
        val plans: Int,
        val keptPlans: Int,
    ) : NightChoice {
        /**
         * True only when offering the most recent night and exactly one; an empty list gives
         * false.
         */
        val isSingleMostRecent: Boolean get() = mostRecent && nights.size == 1
    }
}
