package com.taldarix.nightfront.skymap

/**
 * The index file's state: its version, the entries, the items that couldn't
 * be read, and any extra top-level values.
 */
data class IndexState(
    val version: Int = 1,
    val entries: List<GalleryEntry> = emptyList(),
    val unreadable: List<LoadResult> = emptyList(),
    /** Extra top-level values, keyed by name. */
    val extras: Map<String, kotlinx.b.e.k> = emptyMap(),
)
