package com.taldarix.nightfront.skymap

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

// One gallery object. Additional fields are kept in [extras], which is not
// serialized and is empty after decoding. Equality compares all four fields.
@Serializable
data class GalleryObject(
    val name: String,
    val raDeg: Double,
    val decDeg: Double,
    @Transient val extras: Map<String, JsonElement> = emptyMap(),
)
