package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * The warning for already-calibrated lights found moved on disk, or null when there
 * were none.
 */
fun movedWarning(filtersMatched: String, count: Int): String? = if (count == 0) {
    // A zero count produces no warning at all.
    null
} else {
    "$filtersMatched: $count already-calibrated light(s) had been moved on disk since they were " +
        "calibrated; they were matched by DATE-OBS and will not be calibrated again."
}

/**
 * Re-keys records whose path is not an original frame onto the original frame with the
 * same DATE-OBS, when exactly one original path carries that DATE-OBS. Records with no
 * such match keep their path. Returns the remapped records and how many were moved.
 */
fun <T> mergeCalibrated(
    records: Map<Path, T>,
    calibratedDateObs: Map<Path, Long>,
    originalFrames: List<FrameHeader>,
): ReanchoredRecords<T> {
    if (records.isEmpty() || calibratedDateObs.isEmpty()) {
        // Nothing calibrated, or no DATE-OBS to match by: never touch originals.
        return ReanchoredRecords(records, 0)
    }
    val originalPaths = originalFrames.mapTo(HashSet()) { it.path }
    // Index originals by DATE-OBS epoch millis. An epoch shared by different original
    // paths is ambiguous, and nothing is re-anchored onto it.
    val originalPathByEpoch = HashMap<Long, Path>()
    val epochAmbiguous = HashSet<Long>()
    originalFrames.forEach { frame ->
        val key = frame.dateObs?.toEpochMilli() ?: return@forEach
        val previous = originalPathByEpoch.put(key, frame.path)
        // The same path listed twice is not ambiguous; only different paths sharing an epoch are.
        if (previous != null && previous != frame.path) {
            epochAmbiguous += key
        }
    }

    val kept = LinkedHashMap<Path, T>(records.size)
    val remapped = LinkedHashMap<Path, T>()
    for ((path, record) in records) {
        if (path in originalPaths) {
            kept[path] = record
            continue
        }
        // A record keeps its path when it has no DATE-OBS, when its epoch is ambiguous, or when no
        // original has that epoch.
        val target = calibratedDateObs[path]
            ?.takeIf { it !in epochAmbiguous }
            ?.let { originalPathByEpoch[it] }
        if (target == null) {
            kept[path] = record // no unambiguous original with this DATE-OBS
        } else {
            // If two records resolve to the same original, the later one in iteration order
            // replaces the earlier.
            remapped[target] = record
        }
    }
    // Records already keyed by an original win a collision; only the others count as moved.
    var moved = 0
    for ((target, record) in remapped) {
        // A remapped record whose target is already kept is dropped and not counted as moved.
        if (kept.putIfAbsent(target, record) == null) moved += 1
    }
    return ReanchoredRecords(kept, moved)
}
