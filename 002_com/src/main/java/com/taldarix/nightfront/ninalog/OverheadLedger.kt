package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.store.FileBackedCache
import com.taldarix.nightfront.store.FileBackedCache.Stamp as FileStamp
import com.taldarix.nightfront.store.LocalStore
import com.taldarix.nightfront.store.SharedStores
import com.taldarix.nightfront.store.SyncRecord
import com.taldarix.nightfront.store.SyncStore
import com.taldarix.nightfront.store.SyncStore.InvalidStateException
import com.taldarix.nightfront.store.SyncStore.Transaction as MirrorWriter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.security.MessageDigest

object OverheadLedger {
    fun storeFor(path: Path): SyncStore? = SharedStores.openLocalStore(path, "config")

    /** The row key of a payload: the first 32 hex characters of its UTF-8 SHA-256. */
    fun sha256Hex(s: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray(StandardCharsets.UTF_8))
        // Two hex characters per byte, so 32 characters keep the first 16 of the 32 digest bytes.
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }

    private val json = Json { configureJson(this) }

    // The overhead tables, each keyed by row hash.
    private val overheadTables = listOf(
        "overhead_sample",
        "overhead_night",
        "overhead_log_file",
        "overhead_record",
    )

    /**
     * Ties on firstHlc fall back to origin and then to the row key.
     */
    private val rowCompare: Comparator<SyncRecord> =
        compareBy<SyncRecord> { it.firstHlc }.thenBy { it.origin }.thenBy { it.recordId }

    /** All overhead rows the writer sees, across the tables, in [rowCompare] order. */
    private fun collectRecords(w: MirrorWriter): List<SyncRecord> =
        overheadTables.flatMap { w.loadRows(it) }.sortedWith(rowCompare)

    /**
     * Invalid JSON, a non-object, or a missing or non-primitive "type" gives "".
     */
    private fun readRecordType(payload: String): String = runCatching {
        ((json.parseToJsonElement(payload) as JsonObject)["type"] as JsonPrimitive).content
    }.getOrDefault("")

    /**
     * The stored payloads and the recorded malformed count when the stamp recorded for
     * [path] matches [stamp]. Null when it doesn't or the store can't be read.
     */
    fun loadOverheadRows(store: SyncStore, path: Path, stamp: FileStamp): Pair<List<String>, Int>? =
        try {
            store.readWith { importFileIfNeeded(path, stamp, it) }
        } catch (e: Exception) {
            LocalStore.log("shared store: could not read the overhead ledger from ${store.dbFile}: $e")
            null
        }

    /**
     * The stored payloads of all overhead tables with a malformed count of 0, ordered by
     * the rows' first HLC, origin and row key. Null when the store can't be read.
     */
    fun loadOverheadPayloads(store: SyncStore): Pair<List<String>, Int>? =
        try {
            // When readWith yields null, rows come from each table's listStamps in the same order
            // as rowCompare, with empty payloads dropped and a malformed count of 0.
            store.readWith { collectAllPayloads(it) } ?: run {
                val rows = overheadTables.flatMap { table -> store.readOwnRecord(table) }
                    .sortedWith(compareBy<SyncRecord> { it.firstHlc }.thenBy { it.origin }.thenBy { it.recordId })
                Pair(rows.mapNotNull { record ->
                    record.getString("payload_json")?.takeIf { it.isNotEmpty() }
                }, 0)
            }
        } catch (e: Exception) {
            LocalStore.log("shared store: could not read the overhead ledger from ${store.dbFile}: $e")
            null
        }

    /**
     * Imports the [payloads] parsed from [path] into the store and returns the stored
     * payloads with [malformed]. Null when the import fails.
     */
    fun importOverheadRows(
        store: SyncStore, path: Path, stamp: FileStamp,
        payloads: List<String>, malformed: Int,
    ): Pair<List<String>, Int>? =
        importRowsWithFlag(store, path, stamp, payloads, malformed, removal = false)

    /**
     * Writes rows for those [payloads] no overhead table holds yet. Never touches stamps
     * and removes nothing. False when the rows could not be written.
     */
    fun tryKeepOverheadRows(store: SyncStore, path: Path, payloads: List<String>): Boolean =
        try {
            store.transact { backfillPayloadRows(payloads, this) }
            true
        } catch (e: InvalidStateException) {
            false
        } catch (e: Exception) {
            LocalStore.log(
                "shared store: could not keep overhead rows of ${path.fileName}; " +
                    "they are appended to its file instead: $e"
            )
            false
        }

    /** Writes the rows for the payloads no table knows under their key yet. */
    private fun backfillPayloadRows(payloads: List<String>, w: MirrorWriter) {
        // Keys come from every table, so a payload stored in any of them is not written again.
        // Duplicates within payloads are also written only once.
        val known = HashSet<String>()
        for (table in overheadTables) {
            for (row in w.loadRows(table)) known.add(row.recordId)
        }
        for (payload in payloads) {
            val key = sha256Hex(payload)
            if (known.add(key)) writeRecord(w, key, payload)
        }
    }

    private fun collectPayloads(w: MirrorWriter): List<String> =
        collectRecords(w).mapNotNull { it.getString("payload_json")?.takeIf { p -> p.isNotEmpty() } }

    private fun collectAllPayloads(w: MirrorWriter): Pair<List<String>, Int> =
        Pair(collectPayloads(w), 0)

    /**
     * The stored payloads with the recorded malformed count when the stamp recorded for
     * [path] matches [stamp]; else null.
     */
    private fun importFileIfNeeded(path: Path, stamp: FileStamp, w: MirrorWriter): Pair<List<String>, Int>? {
        val recorded = w.readStamp(path.fileName.toString())
        // A missing or mismatched stamp returns null so the caller parses the file again.
        if (recorded != null && recorded.size == stamp.size && recorded.mtimeNs == stamp.mtimeNs) {
            return Pair(collectPayloads(w), recorded.malformed)
        }
        return null
    }

    /**
     * Writes the rows of [payloads] that are new and deletes the live rows that left the
     * file: with recorded row hashes for the file, those recorded but no longer parsed;
     * with [removal] and none recorded, all not parsed; otherwise none. The stamp is
     * recorded when the file still matches [stamp].
     */
    private fun importRowsWithFlag(
        store: SyncStore, path: Path, stamp: FileStamp,
        payloads: List<String>, malformed: Int, removal: Boolean,
    ): Pair<List<String>, Int>? {
        val fileName = path.fileName.toString()
        return try {
            // hashes is index-aligned with payloads and computed once, outside the transaction.
            val hashes = payloads.map { sha256Hex(it) }
            val incoming = HashSet(hashes)
            store.transact {
                val w = this
                val rows = w.readRowHashes(fileName)
                // This is null when no row hashes are recorded for the file.
                val mirrorKeys = rows?.keys
                val known = HashSet<String>()
                // loadAllRows also returns deleted rows, so known covers deleted keys while live
                // holds only the undeleted ones.
                val perTable = overheadTables.associateWith { w.loadAllRows(it) }
                for (table in overheadTables) for (row in perTable.getValue(table)) known.add(row.recordId)
                val live = HashSet<String>()
                for (table in overheadTables) {
                    for (row in perTable.getValue(table)) if (!row.deleted) live.add(row.recordId)
                }
                for (i in payloads.indices) {
                    val key = hashes[i]
                    // With hashes recorded for the file, a payload is new when the file did not
                    // have it before. With removal and none recorded, every payload counts as new.
                    // Otherwise only keys absent from every table, deleted rows included, count as
                    // new.
                    val news = if (mirrorKeys != null) key !in mirrorKeys
                        else if (removal) true else key !in known
                    // live.add skips keys already live and writes a payload repeated in the file
                    // only once.
                    if (news && live.add(key)) writeRecord(w, key, payloads[i])
                }
                val vanished: (SyncRecord) -> Boolean = when {
                    // Only keys this file recorded before can vanish, so rows that other files
                    // brought in are kept.
                    mirrorKeys != null -> ({ row -> row.recordId in mirrorKeys && row.recordId !in incoming })
                    removal -> ({ row -> row.recordId !in incoming })
                    else -> ({ _ -> false })
                }
                for (table in overheadTables) {
                    for (row in perTable.getValue(table)) {
                        // perTable was read before the writes above, so rows written in this
                        // transaction are never deleted here.
                        if (!row.deleted && vanished(row)) w.delete(table, row.recordId)
                    }
                }
                // The stamp is written only if the file is unchanged since it was parsed.
                // Otherwise the next load sees a mismatch and imports again.
                if (FileBackedCache.stampOf(path) == stamp) {
                    // The file's row hashes are the parsed keys, each mapped to an empty value.
                    w.writeStamp(fileName, stamp.size, stamp.mtimeNs, malformed, incoming.associateWith { "" })
                }
                // This returns the payloads of all overhead tables, not only the rows from this
                // file.
                Pair(collectPayloads(w), malformed)
            }
        } catch (e: InvalidStateException) {
            null
        } catch (e: Exception) {
            LocalStore.log("shared store: could not import ${path.fileName} into ${store.dbFile}: $e")
            null
        }
    }

    /**
     * Writes [payload] under [key] into the table of its parsed kind; payloads that don't
     * parse or are of another kind go to overhead_record with their JSON type.
     */
    private fun writeRecord(w: MirrorWriter, key: String, payload: String) {
        // Payloads that fail to parse, and records of any other kind, are kept in overhead_record.
        when (val line = OverheadLedger2.parseLine(payload)) {
            is OverheadLedger2.LedgerLine.Record -> when (val rec = line.record) {
                is StoredSample -> w.put("overhead_sample", key, mapOf(
                    "sample_key" to rec.key, "kind" to rec.kind, "night_date" to rec.night,
                    "start_utc" to rec.startUtc, "seconds" to rec.durationSec,
                    "imaging_system_id" to rec.imagingSystemId, "process_id" to rec.processId,
                    "log_file" to rec.logFile, "slew_cell" to rec.slewCell,
                    "attempts" to rec.slewAttempts?.toLong(),
                    "runaway" to rec.runaway?.joinToString(","), "plan_export_id" to null,
                    "payload_json" to payload,
                ))
                is StoredNight -> w.put("overhead_night", key, mapOf(
                    "night_date" to rec.night, "imaging_system_id" to rec.imagingSystemId,
                    "light_frames" to rec.lightFrames.toLong(), "payload_json" to payload,
                ))
                is StoredLogFile -> w.put("overhead_log_file", key, mapOf(
                    "log_file" to rec.name, "size" to rec.sizeBytes,
                    "mtime_ms" to rec.modifiedMillis, "payload_json" to payload,
                ))
                else -> w.put("overhead_record", key, mapOf(
                    "type" to readRecordType(payload), "payload_json" to payload,
                ))
            }
            else -> w.put("overhead_record", key, mapOf(
                "type" to readRecordType(payload), "payload_json" to payload,
            ))
        }
    }
}
