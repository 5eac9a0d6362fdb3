/*
 * Runs SQL over the store_meta key-value table and the schema_feature table through a SQLDelight
 * driver. Reads return Query objects that listeners can watch. Each write calls notifyQueries with
 * its table name, so listeners on that table learn of the change. Inserts skip conflicting rows
 * rather than failing, so updateMetaValue is the way to change an existing value.
 */
package com.taldarix.nightfront.store.schema2

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class SharedStoreQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * A null stored value throws at the !! when read. A key with no row yields an empty result.
     */
    fun metaValue(key: String): Query<String> {
        return MetaValueQuery(key) { cursor ->
            cursor.getString(0)!!
        }
    }

    /**
     * Rows come sorted by name, and mapper receives name then added_in, both forced non-null.
     */
    fun <T : Any> mapSchemaFeatures(mapper: (String, String) -> T): Query<T> {
        return Query(2120007626, arrayOf("schema_feature"), driver, "SharedStore.sq", "features", "SELECT name, added_in FROM schema_feature ORDER BY name") { cursor ->
            mapper(
                cursor.getString(0)!!,
                cursor.getString(1)!!
            )
        }
    }

    fun selectSchemaFeatures(): Query<Schema_feature> = mapSchemaFeatures(::Schema_feature)
    /**
     * The returned count of affected rows is zero when the insert is ignored because of a
     * conflict.
     */
    fun insertMeta(key: String, `value`: String): QueryResult<Long> {
        val result = driver.execute(-1665502037, """INSERT OR IGNORE INTO store_meta (key, value) VALUES (?, ?)""", 2) {
            var parameterIndex = 0
            bindString(parameterIndex++, key)
            bindString(parameterIndex++, value)
        }
        notifyQueries(-1665502037) {
            it("store_meta")
        }
        return result
    }

    /**
     * Parameters bind in SQL order: value first, then key. A key with no row changes nothing.
     */
    fun updateMetaValue(`value`: String, key: String): QueryResult<Long> {
        val result = driver.execute(1367368379, """UPDATE store_meta SET value = ? WHERE key = ?""", 2) {
            var parameterIndex = 0
            bindString(parameterIndex++, value)
            bindString(parameterIndex++, key)
        }
        notifyQueries(1367368379) {
            it("store_meta")
        }
        return result
    }

    fun insertSchemaFeature(name: String, addedIn: String): QueryResult<Long> {
        val result = driver.execute(851563152, """INSERT OR IGNORE INTO schema_feature (name, added_in) VALUES (?, ?)""", 2) {
            var parameterIndex = 0
            bindString(parameterIndex++, name)
            bindString(parameterIndex++, addedIn)
        }
        notifyQueries(851563152) {
            it("schema_feature")
        }
        return result
    }

    /**
     * Listeners attach to the whole store_meta table, so any notified write there refreshes every
     * metaValue query, whatever its key.
     */
    private inner class MetaValueQuery<out T : Any>(private val key: String, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(638065791, """SELECT value FROM store_meta WHERE key = ?""", mapper, 1) {
            bindString(0, key)
        }

        override fun addListener(listener: Query.Listener) {
            driver.addListener("store_meta", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("store_meta", listener = listener)
        }

        override fun toString(): String = "SharedStore.sq:metaValue"
    }
}
