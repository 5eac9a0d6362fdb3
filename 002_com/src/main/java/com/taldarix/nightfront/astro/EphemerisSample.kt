package com.taldarix.nightfront.astro

import java.time.LocalDate

/** Available hours for one date, and whether the position is known. */
data class EphemerisSample(
    val date: LocalDate,
    val availableHours: Double,
    val positionKnown: Boolean = true
)
