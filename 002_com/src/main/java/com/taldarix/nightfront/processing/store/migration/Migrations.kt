package com.taldarix.nightfront.processing.store.migration

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlSchema
import com.taldarix.nightfront.processing.store.DatabaseSchema
import kotlin.Unit
import kotlin.reflect.KClass

/** The schema that creates and upgrades a [DatabaseSchema] database. */
internal fun migrationFor(kc: KClass<DatabaseSchema>): SqlSchema<QueryResult.Value<Unit>> = DatabaseSchemaImpl.SchemaMigrator
