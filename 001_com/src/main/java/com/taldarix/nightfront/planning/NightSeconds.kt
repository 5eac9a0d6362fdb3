package com.taldarix.nightfront.planning

import java.time.LocalDate

/**
 * Seconds counted for one night, keyed by [date].
 */
data class NightSeconds(
    val date: LocalDate,
    private val seconds: Double,
)
