package com.taldarix.nightfront.store

import com.taldarix.nightfront.store.trust.Handle
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path

/** A [SharedStore] could not be read; callers must not fall back to a stale copy. */
typealias StoreReadException = SharedStore.StoreReadException

/**
 * A document kept as rows of a shared [SyncStore] ([sidecarAccess]), with a file copy at
 * [sidecarBackupPath]. [rowsOf] splits a document into rows (table, then row id, then columns) and
 * [docOf] builds it back; [sidecarTables] names the document's tables, each with the only row ids
 * that belong to the document (null: every row of the table). Without a store the file is the
 * document.
 */
class SharedStore<T>(
    private val sidecarAccess: SyncStore?,
    private val sidecarBackupPath: Path,
    private val sidecarTables: Map<String, Set<String>?>,
    private val rowsOf: (T) -> Map<String, Map<String, Map<String, Any?>>>,
    private val docOf: (Map<String, List<SyncRecord>>) -> T?,
    private val encode: (T) -> String,
    /** An older store whose rows are copied in, through its [KeyPlan], while this one holds none. */
    private val legacySource: LegacySource? = null,
    /** Columns written over the stored row even when a merge keeps the stored row. */
    private val replaceAlso: Map<String, Set<String>> = emptyMap(),
    /** Columns that only order rows here: a change in them alone does not rewrite the row. */
    private val localVersionTables: Map<String, Set<String>> = emptyMap(),
    /** The version of a document: of the stored one and the file copy, the higher wins. */
    private val fileVersionOf: ((T) -> Long)? = null,
) {
    /** The shared store could not be read. */
    class StoreReadException(message: String, cause: Throwable? = null) : java.io.IOException(message, cause)

    /** The content a row was first copied with from an older store. */
    data class Baseline(val version: Long, val content: String)

    /** An older store of the same document, read through [copier]. */
    class LegacySource(val store: SyncStore?, val copier: KeyPlan)

    /** How the rows of one table of an older store become rows of this one. */
    interface KeyPlan {
        val TABLE: String
        fun keyFor(stableId: String, copyNumber: Int): String
        fun rowIdOf(row: Map<String, Any?>): String?
        fun baselineOf(row: Map<String, Any?>): Baseline?
        fun rowWithBaseline(row: Map<String, Any?>, baseline: Baseline, newStableId: String, copyNumber: Int): Map<String, Any?>?
    }

    /** The stored rows of each of the document's tables. */
    private fun storedRows(store: SyncStore): Map<String, List<SyncRecord>> = try {
        sidecarTables.mapValues { (table, ids) -> store.readOwnRecord(table).filter { ids == null || it.id in ids } }
    } catch (e: Exception) {
        throw StoreReadException("the shared store ${store.dbFile} could not be read", e)
    }

    private fun readBackup(parse: (String) -> T?): T? =
        if (Files.isRegularFile(sidecarBackupPath)) parse(Files.readString(sidecarBackupPath)) else null

    /** The document: the stored one, or the file copy (taken into the store) when it is newer or the store holds none. */
    fun read(parse: (String) -> T?): T? {
        val store = sidecarAccess ?: return readBackup(parse)
        var rows = storedRows(store)
        if (legacySource != null && rows.values.all { it.isEmpty() }) {
            copyLegacy(store)
            rows = storedRows(store)
        }
        val stored = docOf(rows)
        val file = readBackup(parse)
        val fileWins = file != null && (stored == null ||
            fileVersionOf?.let { version -> version(file) > version(stored) } == true)
        if (fileWins) writeRows(store, file!!, merge = false)
        return if (fileWins) file else stored
    }

    /** Takes a changed file copy into the store. */
    fun refresh(parse: (String) -> T?) {
        read(parse)
    }

    fun load(parse: (String) -> T?, folderScan: Boolean): T? = read(parse)

    fun readFile(parse: (String) -> T?): T? = read(parse)

    /** The stored document as text, or null when there is none. */
    fun readText(): String? {
        val store = sidecarAccess ?: return null
        return docOf(storedRows(store))?.let(encode)
    }

    fun open(parse: (String) -> T?): Handle = Handle(read(parse)?.let(encode))

    /** How many rows the document holds. */
    fun count(parse: (String) -> T?): Int = read(parse)?.let { doc -> rowsOf(doc).values.sumOf { it.size } } ?: 0

    /** Drops the rows marked deleted. */
    fun prune(parse: (String) -> T?, folderScan: Boolean) {
        sidecarAccess?.purgeDeleted()
    }

    /** Stores [doc] as the whole document and writes its file copy. */
    fun save(doc: T) {
        sidecarAccess?.let { writeRows(it, doc, merge = false) }
        Files.createDirectories(sidecarBackupPath.toAbsolutePath().parent)
        Files.writeString(sidecarBackupPath, encode(doc))
    }

    /**
     * Stores [incoming]: over the stored rows when [merge] (rows it lacks stay), else in their
     * place; [writeFile] then writes the file copy of the stored result.
     */
    fun saveMerged(incoming: T, parse: (String) -> T?, merge: Boolean, writeFile: (T) -> Unit) {
        val store = sidecarAccess
        if (store == null) return writeFile(incoming)
        writeRows(store, incoming, merge)
        writeFile(docOf(storedRows(store)) ?: incoming)
    }

    private fun writeRows(store: SyncStore, doc: T, merge: Boolean) {
        val wanted = rowsOf(doc)
        val stored = storedRows(store)
        store.transact {
            for ((table, rows) in wanted) {
                val old = stored[table].orEmpty().associateBy { it.id }
                for ((id, values) in rows) {
                    val before = old[id]?.userValues
                    val local = localVersionTables[table].orEmpty()
                    val unchanged = before != null &&
                        values.filterKeys { it !in local }.all { (column, value) -> same(before[column], value) }
                    val kept = if (merge && before != null) before + values.filterKeys { it in replaceAlso[table].orEmpty() } else values
                    if (!unchanged) put(table, id, if (merge && before != null) kept else values)
                }
                if (!merge) for (id in old.keys - rows.keys) delete(table, id)
            }
        }
    }

    private fun same(stored: Any?, value: Any?): Boolean =
        if (stored is Number && value is Number) stored.toDouble() == value.toDouble() else stored == value

    /** Copies the legacy store's rows in, keyed by [KeyPlan.keyFor], each with its baseline. */
    private fun copyLegacy(store: SyncStore) {
        val source = legacySource ?: return
        val legacy = source.store ?: return
        val plan = source.copier
        val rows = runCatching { legacy.readOwnRecord(plan.TABLE) }.getOrElse { return }
        if (rows.isEmpty()) return
        val copies = HashMap<String, Int>()
        store.transact {
            for (row in rows) {
                val values = row.userValues
                val stableId = plan.rowIdOf(values) ?: continue
                val copyNumber = copies.merge(stableId, 1, Int::plus)!! - 1
                val key = plan.keyFor(stableId, copyNumber)
                val baseline = plan.baselineOf(values) ?: Baseline(row.hlc, encodeRow(values))
                plan.rowWithBaseline(values, baseline, key, copyNumber)?.let { put(plan.TABLE, key, it) }
            }
        }
    }

    private fun encodeRow(values: Map<String, Any?>): String = Companion.encode(values.mapValues { it.value?.toString() })

    companion object {
        /** The row key for [parts]: each name and value URL-encoded, in order, so distinct parts never collide. */
        fun encode(parts: Map<String, String?>): String = parts.entries.joinToString("&") { (name, value) ->
            URLEncoder.encode(name, Charsets.UTF_8) + "=" + (value?.let { URLEncoder.encode(it, Charsets.UTF_8) } ?: "")
        }

        /** Writes [embedded] (the document as its file carried it) beside the stored text, as a backup. */
        fun writeBackup(embedded: String?, stored: String?) {
            if (embedded == null || embedded == stored) return
            val dir = AppDirs.dataDir().resolve("backups")
            Files.createDirectories(dir)
            Files.writeString(dir.resolve("shared-document-${System.currentTimeMillis()}.json"), embedded)
        }
    }
}
