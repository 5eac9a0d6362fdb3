package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.skymap.BoundedFileCache
import com.taldarix.nightfront.skymap.PyramidCache
import com.taldarix.nightfront.skymap.TileCacheConfig
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The sky settings measure, cap and clear the survey tiles in TileCacheConfig's folder and the
// deep-zoom pyramids of the default PyramidCache.

/** The bytes each of the sky map's two disk caches holds now. */
suspend fun BandSwitchState.measureCaches(): SkyCacheSizes = withContext(Dispatchers.IO) {
    SkyCacheSizes(sizeOfTree(TileCacheConfig.defaultRoot()), PyramidCache().totalSize())
}

/** Stores [cap] as the survey tiles' limit and deletes the oldest tiles past it. */
suspend fun BandSwitchState.setSurveyTileCap(cap: Long) = withContext(Dispatchers.IO) {
    AppPreferencesStore.setTileCacheCap(cap)
    val root = TileCacheConfig.defaultRoot()
    if (Files.isDirectory(root)) BoundedFileCache(root, cap).trim()
}

/** Deletes every downloaded survey tile. */
suspend fun BandSwitchState.clearSurveyTiles() = withContext(Dispatchers.IO) {
    PyramidCache.deleteTree(TileCacheConfig.defaultRoot())
}

/** Stores [cap] as the deep-zoom tiles' limit and deletes the oldest pyramids past it. */
suspend fun BandSwitchState.setDeepZoomCap(cap: Long) = withContext(Dispatchers.IO) {
    AppPreferencesStore.setDeepZoomCap(cap)
    PyramidCache().evictOldest(cap)
}

/** Deletes every deep-zoom pyramid; they are built again when the map zooms in. */
suspend fun BandSwitchState.clearDeepZoomTiles() = withContext(Dispatchers.IO) {
    PyramidCache().clearAll()
}
