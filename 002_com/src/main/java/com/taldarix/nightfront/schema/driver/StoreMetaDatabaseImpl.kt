/*
 * Implements StoreMetaDatabase over one driver and defines its version-1 schema. The constructor
 * hands the same driver to TransacterImpl and to StoreMetaQueries, so transactions and queries
 * share a connection. The schema object creates the store_meta and schema_feature tables. Its
 * migrate step runs no statements.
 */
package com.taldarix.nightfront.schema.driver

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.taldarix.nightfront.schema.StoreMetaDatabase
import com.taldarix.nightfront.schema.StoreMetaQueries

internal class StoreMetaDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), StoreMetaDatabase {
  /**
   * Built once per database instance and kept for its lifetime.
   */
  public override val storeMetaQueries: StoreMetaQueries = StoreMetaQueries(driver)

  public object StoreMetaSchema : SqlSchema<QueryResult.Value<kotlin.Unit>> {
    public override val version: kotlin.Long = 1L

    // Uses plain CREATE TABLE, so this must run against a database that has neither table yet, or
    // the statement fails. The primary keys declared here are what make the INSERT OR REPLACE
    // upserts replace rows.
    public override fun create(driver: SqlDriver): QueryResult.Value<kotlin.Unit> {
      driver.execute(null, """
          |CREATE TABLE store_meta (
          |  key   TEXT NOT NULL PRIMARY KEY,
          |  value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE schema_feature (
          |  name     TEXT NOT NULL PRIMARY KEY,
          |  added_in TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // No statements run and no AfterVersion callback is invoked, whatever oldVersion and
    // newVersion are.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: kotlin.Long,
      newVersion: kotlin.Long,
      vararg callbacks: AfterVersion
    ): QueryResult.Value<kotlin.Unit> {
      return QueryResult.Unit
    }
  }
}
