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

    /** This computer's working folder for the store. */
    val folder: Path = root.resolve("stores").resolve(key.key)

    /** The working copy every write goes to. */
    val dbFile: Path = folder.resolve(schema.fileNameFor(computer.slug))

    /** The shared folder the computers publish into, beside the data. */
    val storeDir: Path = key.path.resolve(".nightfront").resolve(key.key)

    /** This computer's published copy. */
    val publishedFile: Path = storeDir.resolve(schema.fileNameFor(computer.slug))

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
                PublishOutcome.PUBLISHED
            }
        }
    } catch (e: Exception) {
        if (SqliteTransactionConnection.isBusy(e)) PublishOutcome.BUSY else PublishOutcome.FAILED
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
                    connection.autoCommit = false
                    try {
                        for (table in schema.tables) mergeTable(peer, connection, table)
                        connection.commit()
                    } catch (e: Throwable) {
                        connection.rollback()
                        throw e
                    } finally {
                        connection.autoCommit = true
                    }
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
                    "generation" to "0", "hlc" to "0",
                )) setMeta(connection, name, value)
            }
            block(connection)
        }
    }

    override fun toString(): String = "SyncStore(${key.name}, $storeName, ${computer.slug})"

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
