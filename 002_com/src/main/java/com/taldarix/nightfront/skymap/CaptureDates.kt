package com.taldarix.nightfront.skymap

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/** A capture session span. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class CaptureDates(
    @EncodeDefault(EncodeDefault.Mode.NEVER) val from: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val to: String? = null,
    @Transient val extras: Map<String, JsonElement> = emptyMap(),
)
