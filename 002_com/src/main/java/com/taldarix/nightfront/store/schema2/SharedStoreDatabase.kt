package com.taldarix.nightfront.store.schema2

import b.a.a.g
import b.a.a.a.b_2
import b.a.a.a.d
import b.a.a.a.f
import com.taldarix.nightfront.store.schema2.impl.newInstance
import com.taldarix.nightfront.store.schema2.impl.schema

interface SharedStoreDatabase : g {
    val queries: SharedStoreQueries

    companion object {
        /**
         * This is a getter, so it is looked up on every access rather than stored.
         */
        val Schema: f<b_2.b_3<Unit>>
            get() = SharedStoreDatabase::class.schema

        /**
         * Lets callers write SharedStoreDatabase(driver) to build the database.
         */
        operator fun invoke(driver: d): SharedStoreDatabase =
            SharedStoreDatabase::class.newInstance(driver)
    }
}
