package com.taldarix.nightfront.astro

import java.time.LocalDate

/** One row in a feasibility-over-time table. */
data class EphemerisSample(
    val date: LocalDate,
    val availableHours: Double,
)
