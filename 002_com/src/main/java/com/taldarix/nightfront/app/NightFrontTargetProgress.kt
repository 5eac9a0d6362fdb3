/*
 * Carries one named target's progress counts, status, identifiers and frame runs as a serializable
 * record.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Keys match the capitalized property names; only Name must be present when decoding, and absent
 * fields become null.
 */
@Serializable
data class NightFrontTargetProgress(
    val Name: String,
    val PlannedCount: Int? = null,
    val CompletedCount: Int? = null,
    val Status: String? = null,
    val ReservationId: String? = null,
    val TargetId: String? = null,
    val Frames: List<NightFrontFrameRun>? = null,
    val Cycle: Boolean? = null,
    val NextUnit: Int? = null,
)
