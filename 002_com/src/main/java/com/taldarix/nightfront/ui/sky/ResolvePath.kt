package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.GalleryStore
import java.nio.file.Path

/** The image file path of [entry] in [store], or null if resolving it fails. */
internal suspend fun resolveImagePath(store: GalleryStore, entry: GalleryEntry): Path? =
    runCatching { store.imagePath(entry.id) }.getOrNull()
