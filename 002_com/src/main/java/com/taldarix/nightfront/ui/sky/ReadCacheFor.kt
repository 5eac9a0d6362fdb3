package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.FramingCacheReader

/**
 * Resolve the cache folder for the given name and read its cache info,
 * or null when no folder resolves.
 */
internal fun readCacheFor(folderName: String): FramingCacheReader.CacheResult? {
    val folder = FramingCacheReader.resolveCacheFolder(folderName)
    // A name that resolves to no folder yields null rather than any CacheResult.
    return if (folder != null) FramingCacheReader.readCacheInfo(folder) else null
}
