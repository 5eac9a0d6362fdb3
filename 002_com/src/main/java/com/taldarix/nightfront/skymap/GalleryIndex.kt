package com.taldarix.nightfront.skymap

import kotlinx.serialization.json.JsonElement

/**
 * The contents of `gallery.json`: its [entries], the [unreadable] ones kept as they are, the
 * top-level keys this code does not know ([indexExtras]) and whether originals are archived.
 */
data class GalleryIndex(
    val version: Int = 1,
    val entries: List<GalleryEntry> = emptyList(),
    val unreadable: List<KeptVerbatim> = emptyList(),
    val indexExtras: Map<String, JsonElement> = emptyMap(),
    val keepOriginals: Boolean = false,
)
