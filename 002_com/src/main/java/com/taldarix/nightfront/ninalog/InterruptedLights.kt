package com.taldarix.nightfront.ninalog

import java.time.LocalDate

/**
 * How many frames and minutes one interruption cause cost, and on which nights.
 */
data class InterruptedLights(
    val cause: StopReason,
    val frames: Int,
    val minutes: Double,
    val nights: List<LocalDate>,
)
