package com.taldarix.nightfront.processing

import com.taldarix.nightfront.store.LocalStore
import com.taldarix.nightfront.store.RowSync
import com.taldarix.nightfront.store.SubHeaderRow
import com.taldarix.nightfront.store.SubMeasuredRow
import kotlinx.serialization.json.Json

/** Reads a rig's sub records: the header and measured rows that the local store keeps under the rig's name. */
object FolderReader {
    private val json = Json { ignoreUnknownKeys = true }

    /** The rig's lines, or why they could not be read; a rig with no rows (or no store) gives neither. */
    fun read(rig: RigFolder): Pair<SubframeCatalog.FlatCollectionSummary?, String?> {
        val store = LocalStore.openDefault()?.takeUnless { it.isGivenUp } ?: return null to null
        val rows = runCatching { store.read { RowSync.ScopedSync(rig.name).loadKeys(it, rig.name) } }.getOrElse {
            return null to "${rig.name}: the sub records could not be read (${it.message ?: it::class.simpleName})"
        }
        if (rows.isEmpty()) return null to null
        val headers = HashMap<Long, SubHeaderLine>()
        val measured = HashMap<Long, SubMeasuredLine>()
        var ignored = 0
        // A row whose stored line no longer decodes is counted as ignored.
        for (row in rows) {
            val read = runCatching {
                when (row) {
                    is SubHeaderRow -> json.decodeFromString(SubHeaderLine.serializer(), row.lineJson).also { headers[it.dateObsMillis] = it }
                    is SubMeasuredRow -> json.decodeFromString(SubMeasuredLine.serializer(), row.lineJson).also { measured[it.dateObsMillis] = it }
                }
            }.getOrNull()
            if (read == null) ignored++
        }
        return SubframeCatalog.FlatCollectionSummary(headers, measured, ignored) to null
    }
}
