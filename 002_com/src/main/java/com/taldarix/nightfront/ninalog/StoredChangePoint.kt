package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Serialized change point. `kind` stays a free-form string.
@Serializable
@SerialName("change-point")
data class StoredChangePoint(
    val id: String,
    val atUtc: String,
    val kind: String,
    val subject: String? = null,
    val from: String? = null,
    val to: String? = null,
    val note: String? = null,
    val affects: List<String> = emptyList(),
) : OverheadStoreRecord
