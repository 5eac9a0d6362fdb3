package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/** Cache key for a calibration level at an instant; null when the level can change pixels and no extra part is given. */
internal fun buildCacheKey(level: CalibrationLevel, instant: Instant, extra: String?): String? {
    // A level that can change pixels is cached only when the extra part tells its variants apart.
    // Otherwise this returns null and nothing is cached.
    if (level.pixelsCanChange && extra == null) return null
    // Key format is id|epochMillis, with |extra appended when given.
    val builder = StringBuilder().append(level.id).append('|').append(instant.toEpochMilli())
    if (extra != null) builder.append('|').append(extra)
    return builder.toString()
}

/** Source data version for cache keys: file size and last-write time, or null when unavailable. */
internal fun fileFingerprint(path: Path): String? = runCatching {
    "${Files.size(path)}:${Files.getLastModifiedTime(path).toMillis()}"
}.getOrNull()

/**
 * Cache identity for the PixInsight installation: executable size and last-write time, plus
 * the script mode unless it is the default, so each mode caches under its own key. null when
 * the path is null or cannot be read.
 */
internal fun pixInsightFingerprint(path: Path?, script: String = "subframeselector"): String? {
    if (path == null) return null
    // I/O errors give null instead of throwing. A default-mode key looks like
    // pixinsight:1024:5000, and any other mode gets :mode appended.
    return runCatching {
        "pixinsight:${Files.size(path)}:${Files.getLastModifiedTime(path).toMillis()}" +
            (if (script == "subframeselector") "" else ":$script")
    }.getOrNull()
}
