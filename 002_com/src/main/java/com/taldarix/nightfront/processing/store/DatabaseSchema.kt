/*
 * Declares the store's database as a Transacter, and its companion's schema property asks
 * migrationFor for the schema object on every read.
 */
package com.taldarix.nightfront.processing.store

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlSchema
import com.taldarix.nightfront.processing.store.migration.migrationFor
import kotlin.Unit

interface DatabaseSchema : Transacter {
    companion object {
        val createMigration: SqlSchema<QueryResult.Value<Unit>>
            get() = migrationFor(DatabaseSchema::class)
    }
}
