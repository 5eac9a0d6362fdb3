package com.taldarix.nightfront.store

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.cache.CacheDatabase
import com.taldarix.nightfront.cache.LocalStore as StoreQueries
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.sql.SQLException
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import org.sqlite.SQLiteConfig

/**
 * nightfront.db — sqlite-jdbc (org.xerial) behind a SQLDelight driver.
 *
 * Every store use is a short-lived connection of its own, opened and closed
 * inside the call. A recoverable error records the path as given up for the
 * rest of the process; later uses of that path fail at once instead of
 * reopening it.
 */
class LocalStore(val folder: Path) {
    val dbPath: Path get() = folder.resolve("nightfront.db")
    /**
     * Key for givenUpPaths: different relative spellings of one file share one given-up flag.
     */
    private val absoluteDbPath: String get() = dbPath.toAbsolutePath().normalize().toString()

    /** True when THIS process gave up on this store after a recoverable failure. */
    val isGivenUp: Boolean get() = absoluteDbPath in givenUpPaths

    fun <T> read(operation: (StoreQueries) -> T): T =
        openStore { driver, _ -> operation(CacheDatabase(driver).storeQueries) }

    fun <T> write(operation: (StoreQueries) -> T): T =
        openStore { driver, _ ->
            val database = CacheDatabase(driver)
            // A throw from operation rolls back every statement it ran.
            database.transactionWithResult { operation(database.storeQueries) }
        }

    /** Like [write], but refuses a store that names a feature this version does not know. */
    fun <T> readFeature(operation: (StoreQueries) -> T): T =
        openStore { driver, known ->
            if (!known) throw UnknownFeatureException("$dbPath names a feature this NightFront does not know; it is read-only to this version")
            // The refusal comes before any transaction opens, so nothing is written.
            val database = CacheDatabase(driver)
            database.transactionWithResult { operation(database.storeQueries) }
        }

    /** Open + schema-check in one pass. False = the store names a feature this version does not know. */
    fun canOpen(): Boolean = openStore { _, known -> known }

    private fun <T> openStore(operation: (SqlDriver, Boolean) -> T): T {
        // Checked before touching the file system, so a given-up path does no work at all.
        if (isGivenUp) {
            throw StoreGivenUpException("$dbPath failed earlier in this process; it is not opened again until the next start")
        }
        try {
            // An IOException here, such as a file in the folder's place, also gives up the path.
            Files.createDirectories(folder)
            val (driver, known) = SqliteTransactionConnection.openAndRun(
                { SqliteConnector.connectFile(dbPath, buildProperties()) },
                { opened ->
                    // Switch to WAL journaling, then bring the schema up to date and check its features.
                    opened.executeQuery(null, "PRAGMA journal_mode=WAL", { cursor ->
                        QueryResult.Value(cursor.next().value)
                    }, 0)
                    // This result becomes the known flag passed to operation.
                    isSchemaCurrent(opened)
                })
            try {
                return operation(driver, known)
            } finally {
                // The connection never outlives the call, even when operation throws.
                driver.close()
            }
        } catch (t: Throwable) {
            // Only the recoverable arm marks the path as given up for this process.
            if (isRecoverable(t) && givenUpPaths.add(absoluteDbPath)) {
                warningSink("giving up on $dbPath for the rest of this process " +
                    "(the JSON files are read and written as before): $t")
            }
            // Callers always see the original failure, whether or not the path was given up.
            throw t
        }
    }

    /** Creates or migrates the schema when user_version is behind, then checks that every stored feature is known. */
    private fun isSchemaCurrent(driver: SqlDriver): Boolean {
        val target = CacheDatabase.Schema.version
        // Skips the transaction entirely when the schema is already current.
        if (readUserVersion(driver) < target) {
            val database = CacheDatabase(driver)
            database.transaction {
                // Checked again inside the transaction: another process may have migrated meanwhile.
                val current = readUserVersion(driver)
                if (current < target) {
                    // SQLite reports user_version 0 for a database that has never set it.
                    if (current == 0L) {
                        // FRESH store: this code writes its own shape
                        CacheDatabase.Schema.create(driver)
                        database.storeQueries.insertStoreMeta("store_kind", "local")
                        database.storeQueries.insertStoreMeta("created_by_version", AppVersion.version)
                    } else {
                        CacheDatabase.Schema.migrate(driver, current, target)
                    }
                    // Every create or migrate stamps each known feature with the running version.
                    for ((key, value) in storeMeta) database.storeQueries.insertSchemaFeature(key, value)
                    // Set last, so any earlier failure rolls back and leaves the version behind
                    // for the next open to retry.
                    driver.execute(null, "PRAGMA user_version = $target", 0)
                }
            }
        }
        // Only keys count: one key from outside storeMeta gives false; no feature rows give true.
        return CacheDatabase(driver).storeQueries.getSchemaFeatures().executeAsList()
            .map { it.name }
            .all { it in metaKeys }
    }

    private fun readUserVersion(driver: SqlDriver): Long =
        driver.executeQuery(null, "PRAGMA user_version", { cursor ->
            QueryResult.Value(if (cursor.next().value) cursor.getLong(0) ?: 0L else 0L)
        }, 0).value

    class StoreGivenUpException(message: String) : IllegalStateException(message)

    /** The store names a feature this code doesn't know — it is read-only to it. */
    class UnknownFeatureException(message: String) : IllegalStateException(message)

    companion object FACTORY {
        /** The features this version writes and knows. */
        private val storeMeta = mapOf(
            "local-caches" to AppVersion.version,
            "sub-index" to AppVersion.version,
            "rows-truth" to AppVersion.version,
        )
        private val metaKeys = storeMeta.keys

        /** Hands [message] to the warning sink. */
        fun log(message: String) = warningSink(message)

        /** Once per message per process: the warning sink's default. */
        private val warnedMessages = ConcurrentHashMap.newKeySet<String>()

        /** Paths THIS process gave up on, shared by every store object. */
        private val givenUpPaths = ConcurrentHashMap.newKeySet<String>()

        /** The degrade-warning sink; reassign to swallow in tests. Default: once per distinct message. */
        @Volatile
        var warningSink: (String) -> Unit = { message ->
            if (warnedMessages.add(message)) System.err.println("NightFront local store: $message")
        }

        /** The default store's folder and database file. */
        val folder: Path get() = defaultFolder
        val dbPath: Path get() = defaultFolder.resolve("nightfront.db")

        val defaultFolder: Path get() = Path.of(System.getProperty("user.home"), ".config", "nightfront")

        /** Null when the local store is disabled by the system property. */
        fun openDefault(): LocalStore? = if (isDisabled) null else LocalStore(defaultFolder)
        fun openAt(folder: Path): LocalStore? = if (isDisabled) null else LocalStore(folder)

        /**
         * Any value other than "true", in any case, leaves the store enabled.
         */
        private val isDisabled: Boolean get() = System.getProperty("nightfront.localStore.disabled")
            ?.equals("true", ignoreCase = true) ?: false

        /** The connection's fixed open properties: busy_timeout 10 s and NORMAL sync. */
        private fun buildProperties(): Properties = SQLiteConfig().apply {
            // In milliseconds: a locked database is waited on up to 10 s before failing.
            setBusyTimeout(10000)
            setSynchronous(SQLiteConfig.SynchronousMode.NORMAL)
        }.toProperties()

        /** Recoverable = SQLException, IOException or LinkageError at any depth of
         *  the cause chain; the store's own refusals never are. */
        private fun isRecoverable(failure: Throwable): Boolean {
            // The store's own refusals never mark the path given up.
            if (failure is UnknownFeatureException || failure is StoreGivenUpException) return false
            var tag: Throwable? = failure
            while (tag != null) {
                if (tag is SQLException || tag is IOException || tag is LinkageError) return true
                val cause = tag.cause
                // Stops at a null cause or one that points back to itself.
                tag = if (cause !== tag) cause else null
            }
            return false
        }
    }
}
