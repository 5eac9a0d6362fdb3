package com.taldarix.nightfront.store

import com.taldarix.nightfront.app.AppVersion
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.sql.Connection
import kotlin.io.path.name

/**
 * One shared store of one computer: a working SQLite copy under this computer's [root], published
 * with `VACUUM INTO` as `<slug>.db` into the store's shared folder beside the data, where every
 * other computer's published copy is read back (immutable, read-only) and merged row by row.
 *
 * Every row carries `id`, `origin` (the computer that wrote it), `updated_hlc` and `deleted`; a merge
 * keeps, per id, the row with the higher `updated_hlc`, ties going to the higher origin.
 */
class SyncStore(
    val key: StoreKey,
    val schema: StoreSchema,
    val computer: StoreComputer,
    val root: Path,
) {
    constructor(key: StoreKey, storeName: String, computer: StoreComputer, root: Path) :
        this(key, StoreSchema.schemaFor(storeName), computer, root)

    val storeName: String get() = schema.name

    /** This computer's working folder for the store, `<kind folder><key>` under `stores`. */
    val folder: Path = root.resolve("stores").resolve(schema.folder + key.key)

    /** The working copy every write goes to, `<kind>.db` in [folder]. */
    val dbFile: Path = folder.resolve(schema.name + ".db")

    /** The shared folder the computers publish into, beside the data. */
    val storeDir: Path = key.path.resolve(".nightfront").resolve(key.key)

    /** This computer's published copy. */
    val publishedFile: Path = storeDir.resolve(schema.fileNameFor(computer.slug))

    /** The store's key, as the tree store names it. */
    val context: StoreKey get() = key

    /** This computer, as the tree store names it. */
    val defaultFolder: StoreComputer get() = computer

    /** The published copy of the computer [slug] in this store's shared folder. */
    fun metaPathFor(slug: String): Path = storeDir.resolve(schema.fileNameFor(slug))

    /** The other computers' copies as the last merge found them. */
    @Volatile
    var cached: List<StorePeer> = emptyList()
        private set

    /** The store refuses the operation in its present state. */
    class InvalidStateException(message: String) : IllegalStateException(message)

    /** The store is read-only to this computer. */
    class ReadOnlyException(message: String) : IllegalStateException(message)

    /** One published copy: its folder, the computer's slug and which copy of it. */
    class SnapshotRef(val folder: String, val slug: String, val copy: String)

    /** The writes of one [transact] call: each stamped with this computer and one clock value. */
    inner class Transaction(private val connection: Connection, private val hlc: Long) {
        /** Writes row [id] of [table] with [values], replacing what was stored. */
        fun put(table: String, id: String, values: Map<String, Any?>) {
            require(table in schema.tables) { "$table is not a $storeName store table" }
            val row = values + mapOf("id" to id, "origin" to computer.slug, "updated_hlc" to hlc, "deleted" to 0L)
            upsert(connection, table, row)
        }

        fun insertRow(table: String, id: String, values: Map<String, Any?>) = put(table, id, values)

        /** Marks row [id] of [table] deleted, so the merge carries the deletion to the other computers. */
        fun delete(table: String, id: String) {
            require(table in schema.tables) { "$table is not a $storeName store table" }
            connection.prepareStatement(
                "UPDATE ${SyncSchema.quoteIdentifier(table)} SET deleted = 1, updated_hlc = ?, origin = ? WHERE id = ?",
            ).use { statement ->
                statement.setLong(1, hlc)
                statement.setString(2, computer.slug)
                statement.setString(3, id)
                statement.executeUpdate()
            }
        }

        /** Forgets the stamp and row hashes recorded for the mirrored file [name]. */
        fun dropMirror(name: String) {
            for (sql in listOf("DELETE FROM mirror_row WHERE mirror_name = ?", "DELETE FROM json_mirror WHERE name = ?"))
                connection.prepareStatement(sql).use { statement ->
                    statement.setString(1, name)
                    statement.executeUpdate()
                }
        }

        /**
         * Records the stamp of the mirrored file [name]; with [rows] its row hashes replace the recorded
         * ones and the rows stamp names this file stamp, without them the rows stamp is cleared.
         */
        fun writeStamp(
            name: String, size: Long, mtimeNs: Long, malformed: Int, rows: Map<String, String>?,
            contentSha256: String? = null, syncedUtc: Long = System.currentTimeMillis(),
        ) {
            upsert(connection, "json_mirror", mapOf(
                "name" to name, "json_size" to size, "json_mtime_ns" to mtimeNs, "synced_utc" to syncedUtc,
                "malformed" to malformed, "rows_stamp" to rows?.let { MirrorStamp.rowsStampOf(size, mtimeNs) },
                "content_sha256" to contentSha256,
            ))
            if (rows == null) return
            connection.prepareStatement("DELETE FROM mirror_row WHERE mirror_name = ?").use { statement ->
                statement.setString(1, name)
                statement.executeUpdate()
            }
            for ((rowKey, rowHash) in rows)
                upsert(connection, "mirror_row", mapOf("mirror_name" to name, "row_key" to rowKey, "row_hash" to rowHash))
        }

        /** The live rows of [table] in this copy. */
        fun loadRows(table: String): List<SyncRecord> = loadAllRows(table).filterNot { it.deleted }

        /** Every row of [table] in this copy, the deleted ones included. */
        fun loadAllRows(table: String): List<SyncRecord> = selectRows(connection, table)

        /** The stamp recorded for the mirrored file [name], or null. */
        fun readStamp(name: String): MirrorStamp? = loadStamp(connection, name)

        /** The row hashes recorded for the mirrored file [name], or null when none were recorded for its current stamp. */
        fun readRowHashes(name: String): Map<String, String>? {
            if (readStamp(name)?.isRowsStampCurrent() != true) return null
            return connection.prepareStatement("SELECT row_key, row_hash FROM mirror_row WHERE mirror_name = ?").use { statement ->
                statement.setString(1, name)
                statement.executeQuery().use { rows -> buildMap { while (rows.next()) put(rows.getString(1), rows.getString(2)) } }
            }
        }

        fun rowExists(table: String, id: String): Boolean =
            connection.prepareStatement("SELECT 1 FROM ${SyncSchema.quoteIdentifier(table)} WHERE id = ?").use { statement ->
                statement.setString(1, id)
                statement.executeQuery().use { it.next() }
            }
    }

    /** Runs [block] in one transaction on the working copy; the store's generation moves on. */
    fun <T> transact(block: Transaction.() -> T): T = withWorkingCopy { connection ->
        connection.autoCommit = false
        try {
            val meta = readStoreMeta(connection)
            val hlc = maxOf(System.currentTimeMillis(), (meta["hlc"]?.toLongOrNull() ?: 0L) + 1)
            val result = Transaction(connection, hlc).block()
            setMeta(connection, "hlc", hlc.toString())
            setMeta(connection, "generation", ((meta["generation"]?.toLongOrNull() ?: 0L) + 1).toString())
            connection.commit()
            result
        } catch (e: Throwable) {
            connection.rollback()
            throw e
        }
    }

    /** Writes through [block] (see [transact]); the copy is published by [publish] with no arguments. */
    fun publish(block: Transaction.() -> Unit) = transact(block)

    /**
     * Publishes the working copy into the shared folder when it holds writes not published yet. The
     * copy is written beside its final name and moved over it, so a reader never meets half a file.
     */
    fun publish(): PublishOutcome = try {
        withWorkingCopy { connection ->
            val meta = readStoreMeta(connection)
            val generation = meta["generation"] ?: "0"
            if (meta["published_generation"] == generation && Files.exists(publishedFile)) {
                PublishOutcome.NOTHING_TO_PUBLISH
            } else {
                Files.createDirectories(storeDir)
                val partial = storeDir.resolve(".${publishedFile.name}.partial")
                Files.deleteIfExists(partial)
                connection.createStatement().use {
                    it.execute("VACUUM INTO '" + partial.toAbsolutePath().toString().replace("'", "''") + "'")
                }
                Files.move(partial, publishedFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                setMeta(connection, "published_generation", generation)
                FileBackedCache.stampOf(publishedFile)?.let { setMeta(connection, "published_stamp", "${it.size}:${it.mtimeNs}") }
                PublishOutcome.PUBLISHED
            }
        }
    } catch (e: Exception) {
        if (SqliteTransactionConnection.isBusy(e)) PublishOutcome.BUSY else PublishOutcome.FAILED
    }

    /** Runs [block] over the working copy after the other computers' published copies are merged in; it writes nothing itself. */
    fun <T> readWith(block: (Transaction) -> T): T = withWorkingCopy { connection ->
        merge(connection)
        block(Transaction(connection, 0L))
    }

    /** The live rows of [table] after the other computers' published copies are merged in. */
    fun readOwnRecord(table: String): List<SyncRecord> = withWorkingCopy { connection ->
        merge(connection)
        connection.prepareStatement("SELECT * FROM ${SyncSchema.quoteIdentifier(table)} WHERE deleted = 0 ORDER BY id").use { statement ->
            statement.executeQuery().use { rows ->
                buildList {
                    while (rows.next()) {
                        val values = (1..rows.metaData.columnCount).associate { rows.metaData.getColumnName(it) to rows.getObject(it) }
                        add(SyncRecord(rows.getString("id"), rows.getString("origin"), rows.getLong("updated_hlc"),
                            rows.getLong("updated_hlc"), false, values))
                    }
                }
            }
        }
    }

    /**
     * Records the schema's shared-store features in the working copy, merges the other computers'
     * copies in and enrolls the store in the session's publishes.
     */
    fun syncConfig() {
        withWorkingCopy { connection ->
            for ((name, addedIn) in schema.sharedStores)
                connection.prepareStatement("INSERT OR IGNORE INTO schema_feature (name, added_in) VALUES (?, ?)").use { statement ->
                    statement.setString(1, name)
                    statement.setString(2, addedIn)
                    statement.executeUpdate()
                }
            merge(connection)
        }
        SharedStores.register(this)
    }

    /** Takes in the rows of the copy that computer [slug] published into this store's shared folder. */
    fun adoptSeed(slug: String) {
        val seed = metaPathFor(slug)
        if (!Files.isRegularFile(seed)) return
        SqliteConnector.connect("jdbc:sqlite:" + PackagingCheck.toReadOnlyUri(seed), null).use { applyRecords(it) }
    }

    /** Takes every row of the store open on [source] that is newer than this copy's row of that id. */
    fun applyRecords(source: Connection) = withWorkingCopy { connection -> mergeAll(source, connection) }

    /** Merges every table of [source] into [connection] in one transaction, rolled back on a failure. */
    private fun mergeAll(source: Connection, connection: Connection) {
        connection.autoCommit = false
        try {
            for (table in schema.tables) mergeTable(source, connection, table)
            connection.commit()
        } catch (e: Throwable) {
            connection.rollback()
            throw e
        } finally {
            connection.autoCommit = true
        }
    }

    /** The stamp recorded in the store open on [source] for the mirrored file [name], or null. */
    fun loadStamp(source: Connection, name: String): MirrorStamp? =
        source.prepareStatement(
            "SELECT json_size, json_mtime_ns, synced_utc, malformed, rows_stamp, content_sha256 FROM json_mirror WHERE name = ?",
        ).use { statement ->
            statement.setString(1, name)
            statement.executeQuery().use { rows ->
                if (!rows.next()) null
                else MirrorStamp(rows.getLong(1), rows.getLong(2), rows.getLong(3), rows.getInt(4), rows.getString(5), rows.getString(6))
            }
        }

    /** The working copy's `store_meta` value under [name], or null. */
    fun readRecordValue(name: String): String? = withWorkingCopy { readStoreMeta(it)[name] }

    /** Sets the working copy's `store_meta` value under [name]. */
    fun putRecordValue(name: String, value: String) = withWorkingCopy { setMeta(it, name, value) }

    /** The other computers' published copies: each one's computer, generation and publish time, or why it could not be read. */
    fun listSummaries(): List<StorePeer> = listCopies().map { copy ->
        val slug = schema.nameFromFile(copy.name)!!
        val meta = runCatching {
            SqliteConnector.connect("jdbc:sqlite:" + PackagingCheck.toReadOnlyUri(copy), null).use { readStoreMeta(it) }
        }
        val problem = meta.exceptionOrNull()?.let { if (SqliteTransactionConnection.isBusy(it)) "busy" else it.toString() }
        StorePeer(storeDir.toString(), slug, meta.getOrNull()?.get("computer_name") ?: slug,
            meta.getOrNull()?.get("generation")?.toLongOrNull(), Files.getLastModifiedTime(copy).toInstant(), problem)
    }

    /** Takes the rows of the computer [record]'s published copy into the working copy and deletes that copy; null when adopted, else why not. */
    fun adopt(record: StorePeer): String? {
        val copy = metaPathFor(record.slug)
        if (!Files.isRegularFile(copy)) return "its copy is no longer there."
        return try {
            SqliteConnector.connect("jdbc:sqlite:" + PackagingCheck.toReadOnlyUri(copy), null).use { applyRecords(it) }
            Files.delete(copy)
            null
        } catch (e: Exception) {
            if (SqliteTransactionConnection.isBusy(e)) "its copy is busy; try again in a moment." else "its copy could not be read ($e)."
        }
    }

    /** This computer's published copy, the mirror the other computers read. */
    val mirrorPath: Path get() = publishedFile

    /** Whether the working copy exists yet. */
    fun isReady(): Boolean = Files.exists(dbFile)

    /** Whether another computer's published copy stands in the shared folder. */
    fun hasPeers(): Boolean = listCopies().isNotEmpty()

    /** Merges the other computers' copies in; true when there is a working copy or a copy to read. */
    fun hasAnySource(): Boolean {
        if (!isReady() && !hasPeers()) return false
        withWorkingCopy { merge(it) }
        return true
    }

    /** Publishes the working copy (see [publish]), the scheduled publish job. */
    fun listCopies2(): PublishOutcome = publish()

    /** Takes every row of [source]'s working copy that is newer than this copy's row of that id. */
    fun copyFrom(source: SyncStore) = copyRows(source, onlyMissing = false)

    /** Takes the rows of [source] whose ids this copy does not hold. */
    fun copyMissingFrom(source: SyncStore) = copyRows(source, onlyMissing = true)

    /** Takes in the rows of an earlier store of the same document. */
    fun absorb(earlier: SyncStore) = copyFrom(earlier)

    /** Drops the rows marked deleted from the working copy. */
    fun purgeDeleted() = withWorkingCopy { connection ->
        for (table in schema.tables) connection.createStatement().use {
            it.executeUpdate("DELETE FROM ${SyncSchema.quoteIdentifier(table)} WHERE deleted = 1")
        }
    }

    /** Copies this store's rows into [live] and marks this folder `retired-into` it. */
    internal fun retireInto(live: SyncStore): RetireOutcome = try {
        if (isReady()) live.copyFrom(this)
        Files.createDirectories(folder)
        Files.writeString(folder.resolve("retired-into"), live.key.name)
        RetireOutcome.RETIRED
    } catch (e: Exception) {
        RetireOutcome.FAILED
    }

    private fun copyRows(source: SyncStore, onlyMissing: Boolean) {
        if (!source.isReady()) return
        withWorkingCopy { connection ->
            SqliteConnector.connect("jdbc:sqlite:" + PackagingCheck.toReadOnlyUri(source.dbFile), null).use { peer ->
                connection.autoCommit = false
                try {
                    for (table in schema.tables) mergeTable(peer, connection, table, onlyMissing)
                    connection.commit()
                } catch (e: Throwable) {
                    connection.rollback()
                    throw e
                } finally {
                    connection.autoCommit = true
                }
            }
        }
    }

    private fun listCopies(): List<Path> = if (Files.isDirectory(storeDir)) Files.list(storeDir).use { stream ->
        stream.filter { Files.isRegularFile(it) && it != publishedFile && schema.nameFromFile(it.name) != null }.sorted().toList()
    } else emptyList()

    /** Merges every other computer's published copy into the working copy; [cached] records how each read. */
    private fun merge(connection: Connection) {
        val copies = listCopies()
        cached = copies.map { copy ->
            val slug = schema.nameFromFile(copy.name)!!
            val problem = runCatching {
                SqliteConnector.connect("jdbc:sqlite:" + PackagingCheck.toReadOnlyUri(copy), null).use { peer ->
                    mergeAll(peer, connection)
                }
            }.exceptionOrNull()?.toString()
            StorePeer(storeDir.toString(), slug, slug, null, Files.getLastModifiedTime(copy).toInstant(), problem)
        }
    }

    /** Takes each row of the peer's [table] that is newer than the working copy's row of that id. */
    private fun mergeTable(peer: Connection, connection: Connection, table: String, onlyMissing: Boolean = false) {
        val quoted = SyncSchema.quoteIdentifier(table)
        peer.prepareStatement("SELECT * FROM $quoted").use { statement ->
            statement.executeQuery().use { rows ->
                while (rows.next()) {
                    val row = (1..rows.metaData.columnCount).associate { rows.metaData.getColumnName(it) to rows.getObject(it) }
                    val theirs = (row["updated_hlc"] as Number).toLong() to row["origin"].toString()
                    val ours = connection.prepareStatement("SELECT updated_hlc, origin FROM $quoted WHERE id = ?").use { lookup ->
                        lookup.setString(1, row["id"].toString())
                        lookup.executeQuery().use { if (it.next()) it.getLong(1) to it.getString(2) else null }
                    }
                    if (ours == null || !onlyMissing && compareValuesBy(theirs, ours, { it.first }, { it.second }) > 0) upsert(connection, table, row)
                }
            }
        }
    }

    /** Opens the working copy (creating it and its schema on first use) for [block], then closes it. */
    private fun <T> withWorkingCopy(block: (Connection) -> T): T {
        Files.createDirectories(folder)
        return SqliteConnector.connectFile(dbFile, null).use { connection ->
            val fresh = connection.metaData.getTables(null, null, "store_meta", null).use { !it.next() }
            if (fresh) {
                schema.opener.create(SqliteTransactionConnection(connection))
                for ((name, value) in listOf(
                    "store_kind" to schema.name, "store_id" to key.name, "computer_slug" to computer.slug,
                    "computer_name" to computer.name, "created_by_version" to AppVersion.version,
                    "data_folder" to key.path.toString(),
                    "generation" to "0", "hlc" to "0",
                )) setMeta(connection, name, value)
            }
            block(connection)
        }
    }

    override fun toString(): String = "SyncStore(${key.name}, $storeName, ${computer.slug})"

    /** The stamp a store recorded for a mirrored file: its size, mtime, when it was synced and which rows it held. */
    data class MirrorStamp(
        val size: Long, val mtimeNs: Long, val syncedUtc: Long, val malformed: Int,
        val rowsStamp: String?, val contentSha256: String?,
    ) {
        /** Whether the recorded row hashes were written for this same file stamp. */
        fun isRowsStampCurrent(): Boolean = rowsStamp == rowsStampOf(size, mtimeNs)

        companion object {
            fun rowsStampOf(size: Long, mtimeNs: Long): String = "$size:$mtimeNs"
        }
    }

    companion object {
        /** A plain read-write connection to a store file. */
        fun openWritable(file: Path): Connection = SqliteConnector.connectFile(file, null)

        /** Every `store_meta` entry of the store open on [connection]. */
        fun readStoreMeta(connection: Connection): Map<String, String> =
            connection.prepareStatement("SELECT key, value FROM store_meta").use { statement ->
                statement.executeQuery().use { rows ->
                    buildMap { while (rows.next()) put(rows.getString(1), rows.getString(2)) }
                }
            }

        private fun setMeta(connection: Connection, key: String, value: String) =
            connection.prepareStatement("INSERT OR REPLACE INTO store_meta (key, value) VALUES (?, ?)").use { statement ->
                statement.setString(1, key)
                statement.setString(2, value)
                statement.executeUpdate()
            }

        /** Every row of [table], the deleted ones included, in id order. */
        private fun selectRows(connection: Connection, table: String): List<SyncRecord> =
            connection.prepareStatement("SELECT * FROM ${SyncSchema.quoteIdentifier(table)} ORDER BY id").use { statement ->
                statement.executeQuery().use { rows ->
                    buildList {
                        while (rows.next()) {
                            val values = (1..rows.metaData.columnCount).associate { rows.metaData.getColumnName(it) to rows.getObject(it) }
                            add(SyncRecord(rows.getString("id"), rows.getString("origin"), rows.getLong("updated_hlc"),
                                rows.getLong("updated_hlc"), rows.getLong("deleted") != 0L, values))
                        }
                    }
                }
            }

        /** Inserts or replaces [row] of [table], binding every value as a parameter. */
        private fun upsert(connection: Connection, table: String, row: Map<String, Any?>) {
            val columns = row.keys.toList()
            val sql = "INSERT OR REPLACE INTO ${SyncSchema.quoteIdentifier(table)} (" +
                columns.joinToString { SyncSchema.quoteIdentifier(it) } + ") VALUES (" + columns.joinToString { "?" } + ")"
            connection.prepareStatement(sql).use { statement ->
                columns.forEachIndexed { index, column -> statement.setObject(index + 1, row[column]) }
                statement.executeUpdate()
            }
        }
    }
}
