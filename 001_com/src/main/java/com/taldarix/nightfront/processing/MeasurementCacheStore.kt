package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json

/**
 * File I/O for the [ProcessingIndex] measurement cache.
 *
 * Reads are lenient ([loadCache]): a missing, unreadable, or mismatched file is treated as
 * an EMPTY cache (a fresh `MeasurementCacheFile`) rather than a failure.
 */
object MeasurementCacheStore {

    /** The cache file path for [index] under [root]. */
    fun cachePath(root: ProcessingRoot, index: ProcessingIndex): Path =
        ProcessingIndexStore.rigCachePath(root, index, "measurement-cache")

    /**
     * Lenient invalidation: return the on-disk cache iff it exists, parses, AND matches BOTH
     * cache version 1 and [indexStem], else a fresh empty cache bound to [indexStem]
     * (→ recompute).
     */
    fun loadCache(root: ProcessingRoot, index: ProcessingIndex, indexStem: String): MeasurementCacheFile {
        val path = cachePath(root, index)
        // A missing file returns before runCatching; the fresh cache already carries indexStem, so
        // saving it binds the file to this index.
        if (!Files.exists(path)) return MeasurementCacheFile(indexStem = indexStem)
        return runCatching {
            // Decoding uses compactJson, which leaves ignoreUnknownKeys off, so a file with an
            // unrecognised key throws here and yields the empty cache below.
            val cache = compactJson.decodeFromString(MeasurementCacheFile.serializer(), Files.readString(path))
            // Both checks must pass; a version or stem mismatch drops all stored entries instead
            // of reusing them.
            if (cache.version != 1 || cache.indexStem != indexStem) {
                MeasurementCacheFile(indexStem = indexStem)
            } else {
                cache
            }
        }.getOrElse {
            // Unreadable/corrupt cache → treat as empty cache (recompute), not a failure.
            MeasurementCacheFile(indexStem = indexStem)
        }
    }

    /** Write the cache via [ProcessingIndexStore.writeFileAtomically] and return its result. */
    fun saveCache(root: ProcessingRoot, index: ProcessingIndex, cacheFile: MeasurementCacheFile): String =
        ProcessingIndexStore.writeFileAtomically(
            cachePath(root, index),
            tolerantJson.encodeToString(MeasurementCacheFile.serializer(), cacheFile),
        )

    /** Json used to encode the cache file. */
    private val tolerantJson: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** Json used to decode the cache file. */
    private val compactJson: Json = Json {
        encodeDefaults = true
        explicitNulls = true
    }
}
