package com.taldarix.nightfront.store.schema2

import b.a.a.a.b_2
import b.a.a.a.d
import b.a.a.c_2
import b.a.a.i

class SharedStoreQueries(driver: d) : i(driver) {
    fun metaValue(key: String): c_2<String> {
        // The !! makes a null value column throw when the row is read.
        return MetaValueQuery(key) { cursor ->
            cursor.a(0)!!
        }
    }

    fun <T : Any> mapSchemaFeatures(mapper: (String, String) -> T): c_2<T> {
        // Ordering by name keeps the result order stable between calls.
        return b.a.a.a(2120007626, arrayOf("schema_feature"), r_(), "SharedStore.sq", "features", "SELECT name, added_in FROM schema_feature ORDER BY name") { cursor ->
            mapper(
                cursor.a(0)!!,
                cursor.a(1)!!
            )
        }
    }

    fun selectSchemaFeatures(): c_2<Schema_feature> = mapSchemaFeatures(::Schema_feature)
    fun insertMeta(key: String, `value`: String): b_2<Long> {
        // OR IGNORE skips a row that breaks a constraint instead of replacing it, so use
        // updateMetaValue to change a value.
        val result = r_().a(-1665502037, """INSERT OR IGNORE INTO store_meta (key, value) VALUES (?, ?)""", 2) {
            var parameterIndex = 0
            a(parameterIndex++, key)
            a(parameterIndex++, value)
        }
        a(-1665502037) {
            it("store_meta")
        }
        return result
    }

    fun updateMetaValue(`value`: String, key: String): b_2<Long> {
        val result = r_().a(1367368379, """UPDATE store_meta SET value = ? WHERE key = ?""", 2) {
            var parameterIndex = 0
            // Values are bound in placeholder order, value before key, so swapping the arguments
            // targets the wrong row.
            a(parameterIndex++, value)
            a(parameterIndex++, key)
        }
        a(1367368379) {
            it("store_meta")
        }
        return result
    }

    fun insertSchemaFeature(name: String, addedIn: String): b_2<Long> {
        val result = r_().a(851563152, """INSERT OR IGNORE INTO schema_feature (name, added_in) VALUES (?, ?)""", 2) {
            var parameterIndex = 0
            a(parameterIndex++, name)
            a(parameterIndex++, addedIn)
        }
        a(851563152) {
            it("schema_feature")
        }
        return result
    }

    private inner class MetaValueQuery<out T : Any>(private val key: String, mapper: (b.a.a.a.c_2) -> T) : c_2<T>(mapper) {
        /**
         * The single key placeholder is bound at index 0.
         */
        override fun <R> a(mapper: (b.a.a.a.c_2) -> b_2<R>): b_2<R> = r_().a(638065791, """SELECT value FROM store_meta WHERE key = ?""", mapper, 1) {
            a(0, key)
        }

        override fun toString(): String = "SharedStore.sq:metaValue"
    }
}
