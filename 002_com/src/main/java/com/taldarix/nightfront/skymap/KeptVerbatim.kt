/*
 * Holds one JSON element alongside an optional string; equality compares both.
 */
package com.taldarix.nightfront.skymap

import kotlinx.serialization.json.JsonElement

data class KeptVerbatim(
    val after: String?,
    val element: JsonElement,
)
