package com.taldarix.nightfront.cache

import b.a.a.a.d
import b.a.a.a.f
import b.a.a.g
import com.taldarix.nightfront.store.local.cache.driver.migration
import com.taldarix.nightfront.store.local.cache.driver.open

interface CacheDatabase : g {
    abstract val queries: LocalStore

    companion object {
        /**
         * Both factories go through extensions in the store.local.cache.driver package.
         */
        fun schema(): f<b.a.a.a.b_2.b_3<Unit>> = CacheDatabase::class.migration()

        fun newInstance(driver: d): CacheDatabase = CacheDatabase::class.open(driver)
    }
}
