package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * The frame-measurement cache, keyed by source and timestamp. Thread safe: the
 * entries live in a concurrent map. Entries from [initial] are kept only when
 * they were made by the same [measurer].
 */
class MeasurementCache(val measurer: String, initial: MeasurementCacheFile) {
    /**
     * Entries from another measurer are all dropped, so the cache starts empty.
     */
    private val measurements = ConcurrentHashMap(
        if (initial.measurer == measurer) initial.entries else emptyMap(),
    )

    fun lookup(
        measureSource: PixelSource,
        metadataTimestamp: Instant?,
        path: Path,
        version: String?,
    ): FrameMeasurement? {
        if (metadataTimestamp == null) {
            return null
        }
        // With no timestamp or no key, the lookup is a miss.
        val key = buildCacheKey(measureSource, metadataTimestamp, version) ?: return null
        // Entries are stored with an empty path, and the caller's path is put back on each hit.
        return measurements[key]?.copy(path = path.toString())
    }

    fun store(
        measureSource: PixelSource,
        metadataTimestamp: Instant?,
        measurement: FrameMeasurement,
        version: String?,
    ) {
        if (metadataTimestamp == null) {
            return
        }
        val key = buildCacheKey(measureSource, metadataTimestamp, version) ?: return
        // The path is cleared so an entry carries no file location.
        measurements[key] = normalizeMeasurement(measurement).copy(path = "")
    }

    /**
     * toMap copies the entries at this moment.
     */
    fun toCacheFile(): MeasurementCacheFile = MeasurementCacheFile(
        measurer = measurer,
        entries = measurements.toMap(),
    )
}
