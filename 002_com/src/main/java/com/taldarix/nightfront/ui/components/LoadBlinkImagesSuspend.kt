package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.processing.PreviewCache
import java.nio.file.Path

/**
 * Loads the cache entries for the paths of all [frames] through [cache]. Each path is resolved
 * by [decodeWorker]'s cache.
 */
internal suspend fun runSuspend(
    cache: PathCache<PreviewCache.Key?>,
    frames: List<BlinkFrame>,
    decodeWorker: BlinkDecodeWorker,
): List<PreviewCache.Key?> =
    cache.loadAll(frames.map { it.path }) { path: Path -> decodeWorker.cache.keyOf(path) }
