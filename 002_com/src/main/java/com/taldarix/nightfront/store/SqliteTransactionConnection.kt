package com.taldarix.nightfront.store

import app.cash.sqldelight.Query
import app.cash.sqldelight.driver.jdbc.JdbcDriver
import java.sql.Connection
import kotlin.math.min
import org.sqlite.SQLiteErrorCode
import org.sqlite.SQLiteException

/**
 * One open SQLite connection whose transactions start with
 * `BEGIN IMMEDIATE`. [BusyRetry.openAndRun] opens it and runs a block
 * on it, retrying while SQLite reports `SQLITE_BUSY`.
 */
class SqliteTransactionConnection(private val connection: Connection) : JdbcDriver() {
    override fun getConnection(): Connection = connection

    // Kept open here; [close] closes it.
    override fun closeConnection(connection: Connection) {}

    override fun close() = connection.close()

    override fun Connection.beginTransaction() {
        // BEGIN IMMEDIATE takes SQLite's write lock at the start, so a busy database fails here,
        // inside the retry loop, rather than at the first write.
        createStatement().use { it.execute("BEGIN IMMEDIATE") }
    }

    override fun Connection.endTransaction() {
        createStatement().use { it.execute("COMMIT") }
    }

    override fun Connection.rollbackTransaction() {
        createStatement().use { it.execute("ROLLBACK") }
    }

    override fun notifyListeners(vararg queryKeys: String) {}

    override fun addListener(vararg queryKeys: String, listener: Query.Listener) {}

    override fun removeListener(vararg queryKeys: String, listener: Query.Listener) {}

    /**
     * The `SQLITE_BUSY` retry loop around opening a connection and
     * running work on it. [run] takes its clock and sleeper as
     * parameters, so it gives up after [run]'s timeout rather than
     * looping forever or throwing at the first busy.
     */
    companion object BusyRetry {
        /** Open a connection, run [block] on it, retrying on busy for up
         * to ten seconds. Re-opening inside the retry means it also
         * covers opening the connection itself. */
        fun <R> openAndRun(
            open: () -> Connection,
            block: (SqliteTransactionConnection) -> R,
        ): Pair<SqliteTransactionConnection, R> =
            run(timeoutMillis = 10_000L) {
                withConnection(open, block)
            }

        /** Open and run [block]; the connection is closed only if
         * [block] fails. */
        private fun <R> withConnection(
            open: () -> Connection,
            block: (SqliteTransactionConnection) -> R,
        ): Pair<SqliteTransactionConnection, R> {
            val transactionConnection = SqliteTransactionConnection(open())
            return try {
                // On success the connection is returned still open, and the caller must close it.
                transactionConnection to block(transactionConnection)
            } catch (error: Throwable) {
                // A close failure must not displace the original exception.
                runCatching { transactionConnection.close() }
                throw error
            }
        }

        /**
         * Run [block] and return its result, retrying while the thrown
         * exception (or any of its causes) is `SQLITE_BUSY`, up to
         * [timeoutMillis] of [clock] time (nanoseconds) elapsed since
         * entry. The first failure for any reason other than busy is
         * rethrown as-is. Once the budget is exhausted the last busy
         * failure is rethrown. Backoff starts at 5ms, doubling to a
         * 100ms cap; [onWaited] is given each wait (defaulting to a
         * real `Thread.sleep`).
         */
        fun <T> run(
            timeoutMillis: Long,
            clock: () -> Long = System::nanoTime,
            onWaited: (Long) -> Unit = { ms -> Thread.sleep(ms) },
            block: () -> T,
        ): T {
            // The deadline is in clock nanoseconds. For example, 10_000 ms gives entry +
            // 10_000_000_000.
            val deadline = clock() + timeoutMillis * 1_000_000L
            var pauseMs = 5L
            while (true) {
                try {
                    return block()
                } catch (error: Throwable) {
                    // The loop stops before a wait that would end past the deadline, so the waits
                    // never overrun the budget. Any non-busy failure is rethrown on its first
                    // occurrence.
                    if (!isBusy(error) || clock() + pauseMs * 1_000_000L > deadline) throw error
                    onWaited(pauseMs)
                    // The waits go 5, 10, 20, 40, 80, then 100 ms on every retry after that.
                    pauseMs = min(pauseMs * 2, 100L)
                }
            }
        }

        /** True when [error] is (or wraps, via `cause`) a SQLITE_BUSY
         * result. A cause that refers to itself ends the walk. */
        fun isBusy(error: Throwable): Boolean {
            var current: Throwable? = error
            while (current != null) {
                // Masking to the low byte keeps only the primary result code, so extended busy
                // codes such as SQLITE_BUSY_SNAPSHOT also count as busy.
                if (current is SQLiteException &&
                    (current.resultCode.code and 0xff) ==
                    SQLiteErrorCode.SQLITE_BUSY.code
                ) {
                    return true
                }
                val cause = current.cause
                current = if (cause !== current) cause else null
            }
            return false
        }
    }
}
