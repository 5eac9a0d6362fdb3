/*
 * Public entry point to the store-meta database: a Transacter that exposes StoreMetaQueries.
 * Schema returns the object that creates the tables, and StoreMetaDatabase(driver) builds the
 * implementation class.
 */
package com.taldarix.nightfront.schema

import com.taldarix.nightfront.schema.driver.newInstance
import com.taldarix.nightfront.schema.driver.schema

public interface StoreMetaDatabase : app.cash.sqldelight.Transacter {
  public val storeMetaQueries: StoreMetaQueries

  public companion object {
    public val Schema: app.cash.sqldelight.db.SqlSchema<app.cash.sqldelight.db.QueryResult.Value<kotlin.Unit>>
      get() = StoreMetaDatabase::class.schema()

    /**
     * Each call wraps the driver in a new StoreMetaDatabaseImpl; the same database is not cached.
     */
    public operator fun invoke(driver: app.cash.sqldelight.db.SqlDriver): StoreMetaDatabase = StoreMetaDatabase::class.newInstance(
        driver)
  }
}
