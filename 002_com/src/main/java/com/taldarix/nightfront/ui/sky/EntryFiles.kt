package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.GalleryStore

/**
 * Turns a [GalleryStore] entry into the path bundle [ImageCache.resolve] wants.
 */
internal fun GalleryStore.filesFor(entryId: String): ThumbnailEntry? {
    // An unknown entry gives null, and resolve then returns no texture with THUMBNAIL.
    val entry = entry(entryId) ?: return null
    return ThumbnailEntry(thumbnail = thumbPath(entryId), copy = imagePath(entryId),
        copyWidth = entry.width, copyHeight = entry.height)
}
