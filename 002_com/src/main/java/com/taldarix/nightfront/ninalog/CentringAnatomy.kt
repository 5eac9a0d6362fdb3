package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime

/** One centring operation's anatomy. */
data class CentringAnatomy(
    val start: LocalDateTime,
    val end: LocalDateTime,
    /** The session night this centring ran in. */
    val night: LocalDate,
    val target: String?,
    val positionAngleDeg: Double?,
    val outcome: SpanOutcome,
    private val failureMessage: String?,
    val isFlip: Boolean,
    val slews: Int,
    val rotations: Int,
    val solves: Int,
    val failedSolves: Int,
    val rounds: List<CentringRound>,
    /** The rotator tolerance in force, degrees. */
    val rotatorToleranceDeg: Double?,
    /** The centring threshold, in arcmin. */
    val centeringThresholdArcmin: Double?,
    /** The plate-solve exposure time, in seconds. */
    val solveExposureSec: Double?,
    /** The mechanical rotator targets across the centring. */
    val mechanicalTargets: List<RotatorMechanicalTarget>,
    /** The range adjustments applied to mechanical targets. */
    val rangeAdjustments: List<RotatorTargetAdjusted>,
) {
    /** End minus start, in seconds. */
    val durationSec: Double
        get() = secondsBetween(start, end)

    /** The mechanical angle of every target handed to the rotator across the centring. */
    val mechanicalTargetAngles: List<Double>
        get() = mechanicalTargets.map { it.mechanicalDegrees }

    /** The elapsed time of the first round; the whole centring's when there are no rounds. */
    val firstCenteringDuration: Double
        get() = rounds.firstOrNull()?.duration ?: durationSec

    /** Rounds past the first that carry a rotation. */
    val countRotatingRounds: Int
        get() = rounds.count { it.index > 0 && it.hasRotation }

    /** Rounds carrying a re-slew. */
    val countSlewingRounds: Int
        get() = rounds.count { it.hasSlew }

    /** The rotator moves of all rounds that are no meridian flip. */
    val selectedRotatorMoves: List<RotatorMove>
        get() = rounds.flatMap { round -> round.rotatorMoves.filter { !Comparison.isMeridianFlip(it) } }
}
