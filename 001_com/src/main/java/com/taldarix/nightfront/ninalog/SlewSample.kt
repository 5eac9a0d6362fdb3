package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime

/** One recorded slew. */
data class SlewSample(
    val start: LocalDateTime,
    val night: LocalDate,
    val cell: SlewCell,
    val totalSec: Double,
    val separationDeg: Double?,
    val positionAngleDeltaDeg: Double?,
    val target: String?,
    val slewAttempts: Int,
    val rotationAttempts: Int,
    val solves: Int,
    val runaway: Set<SlewRunaway>,
)
