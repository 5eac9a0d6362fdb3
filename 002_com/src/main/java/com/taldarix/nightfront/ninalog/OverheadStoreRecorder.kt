package com.taldarix.nightfront.ninalog

import java.nio.file.Path
import java.time.Instant
import java.util.UUID

/**
 * Writer-side recording for the overhead store. Every function here appends
 * records through [OverheadLedger2].
 */
object OverheadStoreRecorder {

    /**
     * Append an applied settings change set as change-point records plus the
     * [after] settings record.
     *
     * One change record per field that differs between [before] and [after];
     * an apply with no effective change returns 0 and appends nothing. [at]
     * stamps every record written, and the [after] record's own `atUtc` is
     * set to [at].
     *
     * @return the number of change-point records appended.
     */
    fun recordSettingChanges(
        ledger: Path,
        before: StoredSettings,
        after: StoredSettings,
        at: Instant,
    ): Int {
        // A field missing from before reads as null here, so it counts as changed with from =
        // null.
        val beforeFields = before.toFieldPairs().toMap()
        val changed = after.toFieldPairs().filter { (field, value) ->
            beforeFields[field] != value
        }
        val changeRecords = changed.map { (field, value) ->
            StoredChangePoint(
                id = UUID.randomUUID().toString(),
                atUtc = at.toString(),
                kind = "apply",
                subject = field,
                from = beforeFields[field],
                to = value,
            )
        }
        // Returning before the append means a no-op apply writes nothing, not even the after
        // settings record.
        if (changeRecords.isEmpty()) return 0
        // Restamping after with at gives the settings record the same timestamp as its change
        // records.
        val setRecord = after.copy(atUtc = at.toString())
        // The change records and the settings record go out in one append, change records first.
        OverheadLedger2.appendRecords(ledger, changeRecords + setRecord)
        return changeRecords.size
    }

    /**
     * Append a discard tombstone stamped [now] that covers records before
     * [beforeUtc].
     *
     * @return the appended tombstone.
     */
    fun recordDiscard(ledger: Path, beforeUtc: Instant, now: Instant = Instant.now()): StoredDiscard {
        val tombstone = StoredDiscard(
            id = UUID.randomUUID().toString(),
            atUtc = now.toString(),
            beforeUtc = beforeUtc.toString(),
        )
        OverheadLedger2.appendRecords(ledger, listOf(tombstone))
        return tombstone
    }

    /**
     * Append a user change-point marker at [at] naming the actions it affects.
     * A blank [note] is stored as `null`.
     *
     * A null [affectsFormulas] means "affects all" (stored as `["*"]`).
     *
     * @return the appended marker.
     */
    fun recordChangePoint(
        ledger: Path,
        at: Instant,
        note: String,
        affectsFormulas: Set<OverheadAction>?,
    ): StoredChangePoint {
        // Sorting makes equal sets store equal lists. An empty set stores an empty list, not
        // ["*"].
        val affects = affectsFormulas?.map { it.id }?.sorted() ?: listOf("*")
        val marker = StoredChangePoint(
            id = UUID.randomUUID().toString(),
            atUtc = at.toString(),
            kind = "marker",
            note = note.trim().ifEmpty { null },
            affects = affects,
        )
        OverheadLedger2.appendRecords(ledger, listOf(marker))
        return marker
    }
}
