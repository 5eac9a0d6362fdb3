/*
 * Serializable progress snapshot with a generation-time string and per-target progress; either key
 * may be absent, which decodes to the empty default.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NightFrontProgressSnapshot(
    @SerialName("GeneratedAtUtc") val GeneratedAtUtc: String = "",
    @SerialName("Targets") val Targets: List<NightFrontTargetProgress> = emptyList(),
)
