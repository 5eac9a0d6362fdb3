package com.taldarix.nightfront.processing.store.migration

import b.a.a.a.b_2
import b.a.a.a.f
import com.taldarix.nightfront.processing.store.DatabaseSchema
import kotlin.Unit
import kotlin.reflect.KClass

/** The schema that creates and upgrades a [DatabaseSchema] database. */
internal fun migrationFor(kc: KClass<DatabaseSchema>): f<b_2.b_3<Unit>> = DatabaseSchemaImpl.SchemaMigrator
