/*
 * Defines the cache database entry point: a Transacter that exposes LocalStore queries.
 * CacheDatabase.Schema is used to create or migrate the store, and CacheDatabase(driver) opens it
 * on an existing driver.
 */
package com.taldarix.nightfront.cache

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.taldarix.nightfront.store.schema.migration
import com.taldarix.nightfront.store.schema.open

interface CacheDatabase : Transacter {
    val storeQueries: LocalStore

    companion object {
        /**
         * Both factories go through extensions in the store.schema package.
         */
        val Schema: SqlSchema<QueryResult.Value<Unit>> get() = CacheDatabase::class.migration

        /**
         * Lets callers write CacheDatabase(driver); every call builds a new instance over the
         * given driver.
         */
        operator fun invoke(driver: SqlDriver): CacheDatabase = CacheDatabase::class.open(driver)
    }
}
