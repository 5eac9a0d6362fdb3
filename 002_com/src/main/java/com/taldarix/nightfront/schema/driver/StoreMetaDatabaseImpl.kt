package com.taldarix.nightfront.schema.driver

import b.a.a.a.d
import b.a.a.a.f
import b.a.a.i
import com.taldarix.nightfront.schema.StoreMetaDatabase
import com.taldarix.nightfront.schema.StoreMetaQueries

internal class StoreMetaDatabaseImpl(
  driver: d,
) : i(driver), StoreMetaDatabase {
  /**
   * The queries object is built on the same driver as this database.
   */
  public override val storeMetaQueries: StoreMetaQueries = StoreMetaQueries(driver)

  public object StoreMetaSchema : f<b.a.a.a.b_2.b_3<kotlin.Unit>> {
    public override fun a(): kotlin.Long = 1L

    // There is no IF NOT EXISTS, so this fails if either table already exists.
    public override fun a(driver: d): b.a.a.a.b_2.b_3<kotlin.Unit> {
      // Both columns are NOT NULL, which the cursor assertions in StoreMetaQueries rely on.
      driver.a(null, """
          |CREATE TABLE store_meta (
          |  key   TEXT NOT NULL PRIMARY KEY,
          |  value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.a(null, """
          |CREATE TABLE schema_feature (
          |  name     TEXT NOT NULL PRIMARY KEY,
          |  added_in TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      return b.a.a.a.b_2.a.a()
    }

    // No SQL runs for any oldVersion/newVersion pair.
    public override fun a(
      driver: d,
      oldVersion: kotlin.Long,
      newVersion: kotlin.Long,
      vararg callbacks: b.a.a.a.a
    ): b.a.a.a.b_2.b_3<kotlin.Unit> {
      return b.a.a.a.b_2.a.a()
    }
  }
}
