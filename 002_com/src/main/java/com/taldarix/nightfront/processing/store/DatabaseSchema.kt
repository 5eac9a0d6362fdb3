package com.taldarix.nightfront.processing.store

import b.a.a.g
import b.a.a.a.b_2
import b.a.a.a.f
import com.taldarix.nightfront.processing.store.migration.migrationFor
import kotlin.Unit

interface DatabaseSchema : g {
    companion object {
        /**
         * Each read returns the one SchemaMigrator object, whatever the class.
         */
        val createMigration: f<b_2.b_3<Unit>>
            get() = migrationFor(DatabaseSchema::class)
    }
}
