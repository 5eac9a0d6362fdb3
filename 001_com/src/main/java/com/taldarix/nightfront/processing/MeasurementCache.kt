/*
 * Caches frame measurements in a concurrent map keyed by image set, frame timestamp and suffix,
 * seeded from a saved cache file and turned back into one by toCacheFile. Entries are stored with
 * an empty path, and each lookup fills in the requesting frame's path.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class MeasurementCache(
    private val measurer: String,
    initial: MeasurementCacheFile,
) {
    // Entries from a different measurer are discarded.
    private val measurements: ConcurrentHashMap<String, FrameMeasurement> = ConcurrentHashMap(
        if (initial.measurer == measurer) initial.measurements else emptyMap(),
    )

    fun getMeasurement(
        imageSet: ImageSet,
        frameTimestamp: Instant?,
        frameId: Path,
        suffix: String?,
    ): FrameMeasurement? {
        // Without a timestamp or a buildable key nothing can match, so the lookup returns null.
        val key = CacheKeys.keyFor(imageSet, frameTimestamp ?: return null, suffix) ?: return null
        val measurement = measurements[key] ?: return null
        return measurement.copy(path = frameId.toString())
    }

    fun putMeasurement(
        imageSet: ImageSet,
        frameTimestamp: Instant?,
        measurement: FrameMeasurement,
        suffix: String?,
    ) {
        val key = CacheKeys.keyFor(imageSet, frameTimestamp ?: return, suffix) ?: return
        measurements[key] = MeasurementCopies.copyOf(measurement).copy(path = "")
    }

    /**
     * toMap copies the entries, so later puts leave the returned snapshot unchanged.
     */
    fun toCacheFile(): MeasurementCacheFile = MeasurementCacheFile(
        measurer = measurer,
        measurements = measurements.toMap(),
    )
}
