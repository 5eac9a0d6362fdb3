/*
 * Extensions on the SharedStoreDatabase class reference return the version 3 Migrations schema and
 * wrap a given driver in a new SchemaStore.
 */
package com.taldarix.nightfront.store.schema3

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.taldarix.nightfront.store.schema2.SharedStoreDatabase
import kotlin.reflect.KClass

internal fun KClass<SharedStoreDatabase>.migrations(): SqlSchema<QueryResult.Value<Unit>> =
    SchemaStore.Migrations

internal fun KClass<SharedStoreDatabase>.open(driver: SqlDriver): SharedStoreDatabase =
    SchemaStore(driver)
