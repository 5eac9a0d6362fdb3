package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.GalleryStore

/**
 * Builds the cache-facing file set for the gallery entry [entryId], or null if
 * [store] has no such entry.
 */
internal fun toImageEntry(store: GalleryStore, entryId: String): ImageEntry? {
    // A missing entry returns null here, so paths are never built for an id the store lacks.
    val entry = store.findEntry(entryId) ?: return null
    return ImageEntry(
        thumbPath = store.thumbPath(entryId),
        imagePath = store.imagePath(entryId),
        width = entry.width,
        height = entry.height,
    )
}
