package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/**
 * A plate-solve result.
 * [positionAngleDeg] is the rotation measured at this solve, or null when not reported.
 */
data class NinaPlateSolve(
    override val seq: Long,
    override val at: LocalDateTime,
    val success: Boolean,
    val positionAngleDeg: Double?,
) : MasterKind
