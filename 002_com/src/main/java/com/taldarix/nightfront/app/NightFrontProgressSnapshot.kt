/*
 * Holds a serializable progress snapshot: per-target progress entries plus three boolean flags,
 * keyed in JSON by the property names.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to defaults, such as an empty target list or false flags.
 */
@Serializable
data class NightFrontProgressSnapshot(
    @SerialName("GeneratedAtUtc") val GeneratedAtUtc: String = "",
    @SerialName("Targets") val Targets: List<NightFrontTargetProgress> = emptyList(),
    @SerialName("MarksReservationRows") val MarksReservationRows: Boolean = false,
    @SerialName("MarksMovingFrames") val MarksMovingFrames: Boolean = false,
    @SerialName("MarksVisitRows") val MarksVisitRows: Boolean = false
)
