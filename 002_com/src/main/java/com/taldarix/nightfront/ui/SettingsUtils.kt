@file:JvmName("SettingsUtils")

package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.StoredSettings
import java.nio.file.Path
import java.time.Instant

/** Merge two path lists keeping order and dropping duplicates (compared by absolute, normalized path). */
fun mergeUniquePaths(primary: List<Path>, secondary: List<Path>): List<Path> {
    val seen = HashSet<Path>()
    val combined = ArrayList<Path>()
    // Primary entries come first, so they win over duplicates in secondary.
    for (candidate in primary + secondary) {
        // The first spelling of a path is kept as given; later entries resolving to the same
        // absolute path, like "a/../b" after "b", are dropped.
        if (seen.add(candidate.toAbsolutePath().normalize())) combined.add(candidate)
    }
    return combined
}

/** Build settings from the current model. */
fun createSettings(state: AnalysisState, timestamp: Instant = Instant.now()): StoredSettings =
    StoredSettings.fromCurrent(
        savedAt = timestamp,
        values = toGeometry(state),
        switches = toRotation(state)
    )
