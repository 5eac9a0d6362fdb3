package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/** One round of a centring's closed loop. */
data class CentringRound(
    val index: Int,
    val start: LocalDateTime,
    private val end: LocalDateTime,
    val kind: CentringRoundKind,
    /** The rotator moves made in this round. */
    val rotatorMoves: List<RotatorMove>,
    /** Slews carried by this round. */
    private val slews: Int,
    val solveSucceeded: Boolean?,
    /** The rotation error observed in this round, degrees. */
    val rotationErrorDeg: Double?,
    /** The position error observed in this round, arcmin. */
    val positionErrorArcmin: Double?,
) {
    /** End minus start, in seconds. */
    val duration: Double
        get() = secondsBetween(start, end)

    /** Whether this round has any rotator moves. */
    val hasRotation: Boolean
        get() = rotatorMoves.isNotEmpty()

    /** Whether a round past the first carried a slew. */
    val hasSlew: Boolean
        get() = index > 0 && slews > 0
}
