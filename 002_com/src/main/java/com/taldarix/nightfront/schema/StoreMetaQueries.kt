package com.taldarix.nightfront.schema

public class StoreMetaQueries(
  driver: b.a.a.a.d,
) : b.a.a.i(driver) {
  /**
   * Looks up a single key. The non-null assertion holds because value is declared NOT NULL in
   * store_meta.
   */
  public fun metaValue(key: kotlin.String): b.a.a.c_2<kotlin.String> = MetaValueQuery(key) { cursor ->
    cursor.a(0)!!
  }

  /**
   * Rows come back ordered by name. Both columns are NOT NULL, so both assertions hold.
   */
  public fun <T : kotlin.Any> selectFeatures(mapper: (name: kotlin.String, added_in: kotlin.String) -> T): b.a.a.c_2<T> = b.a.a.a(1423951423,
      arrayOf("schema_feature"), r_(), "StoreMeta.sq", "features", """
  |SELECT name, added_in FROM schema_feature ORDER BY name
  """.trimMargin()) { cursor ->
    mapper(
      cursor.a(0)!!,
      cursor.a(1)!!
    )
  }

  /**
   * Each row is passed straight into the SchemaFeature constructor.
   */
  public fun allFeatures(): b.a.a.c_2<SchemaFeature> = selectFeatures(::SchemaFeature)

  public fun setMeta(key: kotlin.String, `value`: kotlin.String): b.a.a.a.b_2<kotlin.Long> {
    // With INSERT OR REPLACE, writing an existing key overwrites its value instead of failing on
    // the primary key.
    val result = r_().a(-441453710, """INSERT OR REPLACE INTO store_meta (key, value) VALUES (?, ?)""", 2) {
          a(0, key)
          a(1, value)
        }
    // Reuses the statement identifier -441453710 and emits the table name store_meta.
    a(-441453710) { emit ->
      emit("store_meta")
    }
    return result
  }

  public fun insertFeature(name: kotlin.String, addedIn: kotlin.String): b.a.a.a.b_2<kotlin.Long> {
    // Re-inserting a feature name replaces its added_in instead of failing.
    val result = r_().a(-2092037527, """INSERT OR REPLACE INTO schema_feature (name, added_in) VALUES (?, ?)""", 2) {
          a(0, name)
          a(1, addedIn)
        }
    a(-2092037527) { emit ->
      emit("schema_feature")
    }
    return result
  }

  /**
   * Keeps key so that the SELECT can bind it at index 0.
   */
  private inner class MetaValueQuery<out T : kotlin.Any>(
    public val key: kotlin.String,
    mapper: (cursor: b.a.a.a.c_2) -> T,
  ) : b.a.a.c_2<T>(mapper) {
    public override fun <R> a(mapper: (b.a.a.a.c_2) -> b.a.a.a.b_2<R>):
        b.a.a.a.b_2<R> = r_().a(535159978,
        """SELECT value FROM store_meta WHERE key = ?""", mapper, 1) {
      a(0, key)
    }

    public override fun toString(): kotlin.String = "StoreMeta.sq:metaValue"
  }
}
