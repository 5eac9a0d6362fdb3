/*
 * Describes the shared store database as a Transacter that exposes its query set. Both its schema
 * and its instances come from extension functions called on this interface's class.
 */
package com.taldarix.nightfront.store.schema2

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.taldarix.nightfront.store.schema3.migrations
import com.taldarix.nightfront.store.schema3.open

interface SharedStoreDatabase : Transacter {
    val queries: SharedStoreQueries

    companion object {
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = SharedStoreDatabase::class.migrations()

        /**
         * Lets callers write SharedStoreDatabase(driver) to get an instance bound to that driver.
         */
        operator fun invoke(driver: SqlDriver): SharedStoreDatabase =
            SharedStoreDatabase::class.open(driver)
    }
}
