package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.GalleryEntry
import kotlinx.coroutines.CoroutineScope

/**
 * Whether the cache's deep-zoom source covers [entry]; null when the
 * cache has no such source or the check fails.
 */
internal suspend fun CoroutineScope.hasDeepZoomImage(cache: SkyImageCache, entry: GalleryEntry): Boolean? =
    runCatching { cache.deepZoomSource?.covers(entry) }.getOrNull()
