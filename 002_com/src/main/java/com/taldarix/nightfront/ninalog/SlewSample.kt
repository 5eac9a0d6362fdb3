package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * One slew observation: a slew and plate-solve episode from the logs.
 */
data class SlewSample(
    val start: LocalDateTime,
    val night: LocalDate,
    val cell: SlewCell,
    val totalSec: Double,
    /** Separation between source and destination; null when unknown. */
    val separationDeg: Double?,
    /** Position-angle change if both source and destination angles were
     * available, null otherwise. */
    val positionAngleDeltaDeg: Double?,
    /** Destination target name; null when unknown. */
    val target: String?,
    /** Diagnostic counters. */
    val slewAttempts: Int,
    val rotationAttempts: Int,
    val solves: Int,
    /** The reduction rules this slew ran into (the rotator's long way, a failed-solve loop). */
    val runaway: Set<ReductionRule>,
)
