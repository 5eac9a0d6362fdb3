package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Instant

object ChangeDetector {

    data class Changed(val light: Path, val changes: List<MasterSlotChange>)

    /** Diff two record maps path by path; only paths present in both are compared. */
    fun collectChanges(
        first:  Map<Path, RecordedMasters>,
        second: Map<Path, RecordedMasters>
    ): Map<Path, Changed> {
        /**
         * If either side is empty, no path is shared, so nothing can differ.
         */
        if (first.isEmpty() || second.isEmpty()) return emptyMap()
        val changed = mutableMapOf<Path, Changed>()
        for ((path, firstRecord) in first) {
            // Paths found only in second are never visited, so they go unreported.
            val secondRecord  = second[path] ?: continue
            val masterChanges = firstRecord.collectMatches(secondRecord)
            if (masterChanges.isNotEmpty()) changed[path] = Changed(path, masterChanges)
        }
        return changed
    }

    /** Diff the latest record against the record at [since]. */
    fun changesSince(history: MastersHistory?, since: Instant): List<MasterSlotChange> {
        // A missing history, latest record or record at since yields no changes rather than an
        // error.
        if (history == null) return emptyList()
        val current = history.latest             ?: return emptyList()
        val prior   = history.mastersAt(since)   ?: return emptyList()
        return prior.collectMatches(current)
    }
}
