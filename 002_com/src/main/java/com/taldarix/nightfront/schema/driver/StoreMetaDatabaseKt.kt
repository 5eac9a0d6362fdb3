/*
 * Extension functions on StoreMetaDatabase's KClass that back its companion: schema always returns
 * the same singleton object, and newInstance builds a new implementation for each call.
 */
package com.taldarix.nightfront.schema.driver

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.taldarix.nightfront.schema.StoreMetaDatabase
import kotlin.reflect.KClass

public fun KClass<StoreMetaDatabase>.schema(): SqlSchema<QueryResult.Value<Unit>> =
    StoreMetaDatabaseImpl.StoreMetaSchema

public fun KClass<StoreMetaDatabase>.newInstance(driver: SqlDriver): StoreMetaDatabase
    = StoreMetaDatabaseImpl(driver)
