package com.taldarix.nightfront.ninalog

/** Totals over a series of logged nights. */
data class NightSeriesStats(
    val nights: Int,
    val imagedNights: Int,
    val meanActualFraction: Double?,
    /** Nights with at least one planned target. */
    val nightsWithPlan: Int,
    /** Mean difference between predicted and actual values over the planned nights. */
    val meanPredictedMinusActual: Double?,
)
