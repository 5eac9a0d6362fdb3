/*
 * Serializable per-target progress entry under capitalized keys; only Name must be present when
 * decoding, while absent counts and status decode to null.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NightFrontTargetProgress(
    @SerialName("Name") val Name: String,
    @SerialName("PlannedCount") val PlannedCount: Int? = null,
    @SerialName("CompletedCount") val CompletedCount: Int? = null,
    @SerialName("Status") val Status: String? = null,
)
