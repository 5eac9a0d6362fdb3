package com.taldarix.nightfront.skymap

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/** A filter bucket with its integration time in seconds. */
@Serializable
public data class FilterIntegration(
    val filter: String,
    val seconds: Double,
    @Transient val extras: Map<String, JsonElement> = emptyMap(),
)
