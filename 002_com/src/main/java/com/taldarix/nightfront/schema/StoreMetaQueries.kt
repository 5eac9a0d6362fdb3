/*
 * Reads and writes the store_meta key/value table and the schema_feature table through the shared
 * driver. Each write runs its statement first and then calls notifyQueries for its table. Live
 * queries that listen on that table then re-run: metaValue listens on store_meta, and features
 * listens on schema_feature.
 */
package com.taldarix.nightfront.schema

public class StoreMetaQueries(
  driver: app.cash.sqldelight.db.SqlDriver,
) : app.cash.sqldelight.TransacterImpl(driver) {
  /**
   * Yields zero rows when the key is absent and one row otherwise, because key is the primary key.
   * The !! relies on the NOT NULL value column.
   */
  public fun metaValue(key: kotlin.String): app.cash.sqldelight.Query<kotlin.String> = MetaValueQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Rows come back sorted by name. The mapper receives both columns as non-null strings, as the
   * table declares them NOT NULL.
   */
  public fun <T : kotlin.Any> selectFeatures(mapper: (name: kotlin.String, added_in: kotlin.String) -> T): app.cash.sqldelight.Query<T> = app.cash.sqldelight.Query(1423951423,
      arrayOf("schema_feature"), driver, "StoreMeta.sq", "features", """
  |SELECT name, added_in FROM schema_feature ORDER BY name
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Uses the SchemaFeature constructor as the mapper, so each row becomes one SchemaFeature.
   */
  public fun allFeatures(): app.cash.sqldelight.Query<SchemaFeature> = selectFeatures(::SchemaFeature)

  /**
   * INSERT OR REPLACE makes this an upsert. For example, setMeta("k","a") followed by
   * setMeta("k","b") leaves a single row whose value is "b".
   */
  public fun setMeta(key: kotlin.String, `value`: kotlin.String): app.cash.sqldelight.db.QueryResult<kotlin.Long> {
    val result = driver.execute(-441453710, """INSERT OR REPLACE INTO store_meta (key, value) VALUES (?, ?)""", 2) {
          bindString(0, key)
          bindString(1, value)
        }
    // Notifies only after the write has executed, so listeners on store_meta (such as a metaValue
    // query) re-read the new value.
    notifyQueries(-441453710) { emit ->
      emit("store_meta")
    }
    return result
  }

  /**
   * A duplicate name replaces the earlier added_in value instead of failing, because name is the
   * primary key.
   */
  public fun insertFeature(name: kotlin.String, addedIn: kotlin.String): app.cash.sqldelight.db.QueryResult<kotlin.Long> {
    val result = driver.execute(-2092037527, """INSERT OR REPLACE INTO schema_feature (name, added_in) VALUES (?, ?)""", 2) {
          bindString(0, name)
          bindString(1, addedIn)
        }
    notifyQueries(-2092037527) { emit ->
      emit("schema_feature")
    }
    return result
  }

  /**
   * Binds a single key and registers listeners only on store_meta, so writes to schema_feature
   * never re-run it.
   */
  private inner class MetaValueQuery<out T : kotlin.Any>(
    public val key: kotlin.String,
    mapper: (cursor: app.cash.sqldelight.db.SqlCursor) -> T,
  ) : app.cash.sqldelight.Query<T>(mapper) {
    public override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> app.cash.sqldelight.db.QueryResult<R>):
        app.cash.sqldelight.db.QueryResult<R> = driver.executeQuery(535159978,
        """SELECT value FROM store_meta WHERE key = ?""", mapper, 1) {
      bindString(0, key)
    }

    public override fun addListener(listener: app.cash.sqldelight.Query.Listener) {
      driver.addListener("store_meta", listener = listener)
    }

    public override fun removeListener(listener: app.cash.sqldelight.Query.Listener) {
      driver.removeListener("store_meta", listener = listener)
    }

    public override fun toString(): kotlin.String = "StoreMeta.sq:metaValue"
  }
}
