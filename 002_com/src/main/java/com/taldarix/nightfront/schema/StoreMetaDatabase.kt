package com.taldarix.nightfront.schema

import com.taldarix.nightfront.schema.driver.newInstance
import com.taldarix.nightfront.schema.driver.schema

public interface StoreMetaDatabase : b.a.a.g {
  public val storeMetaQueries: StoreMetaQueries

  public companion object {
    /**
     * Both factories delegate to extensions that return StoreMetaSchema and a new
     * StoreMetaDatabaseImpl.
     */
    public fun schema(): b.a.a.a.f<b.a.a.a.b_2.b_3<kotlin.Unit>> = StoreMetaDatabase::class.schema()

    public fun newInstance(driver: b.a.a.a.d): StoreMetaDatabase = StoreMetaDatabase::class.newInstance(
        driver)
  }
}
