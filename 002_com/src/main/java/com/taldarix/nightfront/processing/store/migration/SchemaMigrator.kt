/*
 * Defines the SQLDelight schema for the store: it builds a new version-3 database in one pass and
 * upgrades an older one step by step. create() runs the full DDL and ends by adding the
 * integer_resample column with ALTER TABLE, so a new database gets the same stacked_master layout
 * as one upgraded from version 2. migrate() walks from the old version to the target and
 * interleaves the version steps of applySchemaSteps with the caller's AfterVersion callbacks in
 * ascending order. A local cursor records how far the steps have gone. The enclosing class only
 * passes its driver to TransacterImpl for transactions.
 */
package com.taldarix.nightfront.processing.store.migration

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.taldarix.nightfront.processing.store.DatabaseSchema
import kotlin.Unit

/**
 * Takes all its transaction handling from TransacterImpl over the given driver. Its nested object
 * needs no instance, because migrationFor returns it directly.
 */
internal class DatabaseSchemaImpl(driver: SqlDriver) : TransacterImpl(driver), DatabaseSchema {

    /**
     * Creates the store's tables on a new database and upgrades an older
     * one to the current version, 3.
     */
    object SchemaMigrator : SqlSchema<QueryResult.Value<Unit>> {

        /**
         * migrate treats each step as a crossing from version k to k+1. A new step therefore means
         * raising this number, adding a block to applySchemaSteps and putting the same DDL into
         * create.
         */
        override val version: Long = 3L

        /** The whole current schema: the tables, the index on stacked_master
         *  and the column that version 3 adds. */
        override fun create(conn: SqlDriver): QueryResult.Value<Unit> {
            // The null identifier means no cached statement and the 0 means no parameters, since
            // this DDL binds nothing. Every statement here must match the version-1 block of
            // applySchemaSteps table for table, or new and upgraded databases diverge.
            conn.execute(null, """
                CREATE TABLE store_meta (
                  key   TEXT NOT NULL PRIMARY KEY,
                  value TEXT NOT NULL
                )""".trimIndent(), 0)
            // The primary key on name rejects a second row for a feature name that is already
            // present.
            conn.execute(null, """
                CREATE TABLE schema_feature (
                  name     TEXT NOT NULL PRIMARY KEY,
                  added_in TEXT NOT NULL
                )""".trimIndent(), 0)
            // Holds one row per name. malformed becomes 0 when an insert leaves it out, while
            // rows_stamp and content_sha256 may stay NULL.
            conn.execute(null, """
                CREATE TABLE json_mirror (
                  name           TEXT NOT NULL PRIMARY KEY,
                  json_size      INTEGER NOT NULL,
                  json_mtime_ns  INTEGER NOT NULL,
                  synced_utc     INTEGER NOT NULL,
                  malformed      INTEGER NOT NULL DEFAULT 0,
                  rows_stamp     TEXT,
                  content_sha256 TEXT
                )""".trimIndent(), 0)
            // The composite key allows the same row_key under different mirror_name values but
            // only one row per pair. No foreign key ties mirror_name to json_mirror, so the
            // database does not check that the mirror exists.
            conn.execute(null, """
                CREATE TABLE mirror_row (
                  mirror_name TEXT NOT NULL,
                  row_key     TEXT NOT NULL,
                  row_hash    TEXT NOT NULL,
                  PRIMARY KEY (mirror_name, row_key)
                )""".trimIndent(), 0)
            // The four leading columns id, origin, updated_hlc and deleted recur in every table
            // created after this one. deleted becomes 0 when an insert omits it.
            conn.execute(null, """
                CREATE TABLE rig_setting (
                  id          TEXT NOT NULL PRIMARY KEY,
                  origin      TEXT NOT NULL,
                  updated_hlc INTEGER NOT NULL,
                  deleted     INTEGER NOT NULL DEFAULT 0,
                  value_json  TEXT NOT NULL              -- the field's JSON value, as the file holds it
                )""".trimIndent(), 0)
            // managed stays nullable because NULL has its own meaning, given in the column note,
            // so a reader must not map NULL to 0.
            conn.execute(null, """
                CREATE TABLE project_link (
                  id          TEXT NOT NULL PRIMARY KEY,
                  origin      TEXT NOT NULL,
                  updated_hlc INTEGER NOT NULL,
                  deleted     INTEGER NOT NULL DEFAULT 0,
                  target_key  TEXT,
                  notes       TEXT,
                  target_id   TEXT,
                  managed     INTEGER                    -- NULL = UNKNOWN (an older build dropped it), never 0
                )""".trimIndent(), 0)
            // folder_name is NOT NULL, so every row needs a folder name, including one with
            // deleted set.
            conn.execute(null, """
                CREATE TABLE project_name (
                  id          TEXT NOT NULL PRIMARY KEY,
                  origin      TEXT NOT NULL,
                  updated_hlc INTEGER NOT NULL,
                  deleted     INTEGER NOT NULL DEFAULT 0,
                  folder_name TEXT NOT NULL
                )""".trimIndent(), 0)
            // All four stacking columns are nullable, so a row can hold any subset of them.
            conn.execute(null, """
                CREATE TABLE project_stacking (
                  id                          TEXT NOT NULL PRIMARY KEY,
                  origin                      TEXT NOT NULL,
                  updated_hlc                 INTEGER NOT NULL,
                  deleted                     INTEGER NOT NULL DEFAULT 0,
                  drizzle                     INTEGER,
                  drizzle_scale               REAL,
                  framing                     TEXT,
                  frame_selection_limits_json TEXT
                )""".trimIndent(), 0)
            // None of the three JSON columns may be NULL, so a writer must supply text for each
            // even when it has nothing to list.
            conn.execute(null, """
                CREATE TABLE project_object_names (
                  id              TEXT NOT NULL PRIMARY KEY,
                  origin          TEXT NOT NULL,
                  updated_hlc     INTEGER NOT NULL,
                  deleted         INTEGER NOT NULL DEFAULT 0,
                  merge_into_json TEXT NOT NULL,
                  separate_json   TEXT NOT NULL,
                  skip_json       TEXT NOT NULL
                )""".trimIndent(), 0)
            conn.execute(null, """
                CREATE TABLE project_flat_picks (
                  id          TEXT NOT NULL PRIMARY KEY,
                  origin      TEXT NOT NULL,
                  updated_hlc INTEGER NOT NULL,
                  deleted     INTEGER NOT NULL DEFAULT 0,
                  picks_json  TEXT NOT NULL
                )""".trimIndent(), 0)
            // stacked_lights below has the same shape, with stacked_at_utc in place of
            // reviewed_at_utc.
            conn.execute(null, """
                CREATE TABLE reviewed_lights (
                  id              TEXT NOT NULL PRIMARY KEY,
                  origin          TEXT NOT NULL,
                  updated_hlc     INTEGER NOT NULL,
                  deleted         INTEGER NOT NULL DEFAULT 0,
                  date_obs_json   TEXT NOT NULL,         -- the DATE-OBS millis array, as the file holds it
                  reviewed_at_utc TEXT                   -- ISO, display only
                )""".trimIndent(), 0)
            conn.execute(null, """
                CREATE TABLE stacked_lights (
                  id             TEXT NOT NULL PRIMARY KEY,
                  origin         TEXT NOT NULL,
                  updated_hlc    INTEGER NOT NULL,
                  deleted        INTEGER NOT NULL DEFAULT 0,
                  date_obs_json  TEXT NOT NULL,
                  stacked_at_utc TEXT
                )""".trimIndent(), 0)
            // Rows in an SQL table have no inherent order, so ord carries each entry's place and
            // reads need ORDER BY ord to get it back. drizzle is NOT NULL here, unlike the drizzle
            // column of project_stacking.
            conn.execute(null, """
                CREATE TABLE stacked_master (
                  id              TEXT NOT NULL PRIMARY KEY,
                  origin          TEXT NOT NULL,
                  updated_hlc     INTEGER NOT NULL,
                  deleted         INTEGER NOT NULL DEFAULT 0,
                  project_key     TEXT NOT NULL,
                  unit_target     TEXT,
                  unit_binning    TEXT,
                  unit_filter_key TEXT,                  -- NULL is a real key (the folded "no FILTER")
                  paths_json      TEXT NOT NULL,         -- project-relative inside the project, absolute outside: the file's rule
                  ran_over_json   TEXT NOT NULL,
                  integrated_json TEXT NOT NULL,
                  form            TEXT,                  -- a CalibratedForm id, a String: never an enum
                  drizzle         INTEGER NOT NULL,
                  stacked_at_utc  TEXT,
                  ord             INTEGER NOT NULL       -- the entry's place in its project's list
                )""".trimIndent(), 0)
            // A plain, non-unique index, so many entries may share a project_key while lookups by
            // project avoid a full scan. It must run after the CREATE TABLE it indexes.
            conn.execute(null, "CREATE INDEX stacked_master_by_project " +
                "ON stacked_master(project_key)", 0)
            // offset is quoted because OFFSET is an SQL keyword, and any query that names this
            // column needs the same quotes.
            conn.execute(null, """
                CREATE TABLE master_annotation (
                  id                TEXT NOT NULL PRIMARY KEY,
                  origin            TEXT NOT NULL,
                  updated_hlc       INTEGER NOT NULL,
                  deleted           INTEGER NOT NULL DEFAULT 0,
                  gain              INTEGER,
                  "offset"          INTEGER,
                  readout_mode_name TEXT,
                  temp_c            INTEGER,
                  exposure_sec      REAL,
                  binning           TEXT,
                  filter            TEXT,
                  rotator_deg       REAL
                )""".trimIndent(), 0)
            // Only id is unique, and nothing in the schema stops two rows from sharing a group_key
            // and kind pair.
            conn.execute(null, """
                CREATE TABLE association_override (
                  id          TEXT NOT NULL PRIMARY KEY,
                  origin      TEXT NOT NULL,
                  updated_hlc INTEGER NOT NULL,
                  deleted     INTEGER NOT NULL DEFAULT 0,
                  group_key   TEXT NOT NULL,
                  kind        TEXT NOT NULL,
                  master      TEXT NOT NULL
                )""".trimIndent(), 0)
            conn.execute(null, """
                CREATE TABLE master_pre_calibration (
                  id           TEXT NOT NULL PRIMARY KEY,
                  origin       TEXT NOT NULL,
                  updated_hlc  INTEGER NOT NULL,
                  deleted      INTEGER NOT NULL DEFAULT 0,
                  override_key TEXT NOT NULL,
                  master       TEXT NOT NULL
                )""".trimIndent(), 0)
            // The column the upgrade past version 2 adds, so a new database
            // matches an upgraded one.
            conn.execute(null,
                "ALTER TABLE stacked_master ADD COLUMN integer_resample INTEGER", 0)
            // QueryResult.Unit is the completed synchronous result that the
            // QueryResult.Value<Unit> return type calls for.
            return QueryResult.Unit
        }

        /** Apply the schema steps added after [from] and up to [to]: the
         *  tables when passing version 1, the integer_resample column when
         *  passing version 2. */
        private fun applySchemaSteps(conn: SqlDriver, from: Long, to: Long) {
            // The condition holds when the range starts at or below 1 and ends above it. So from =
            // 0 or 1 with to = 2 or 3 runs this block, while from = 2 skips it. These CREATE TABLE
            // statements have no IF NOT EXISTS, so a database entering here must not already hold
            // any of these tables.
            if (from <= 1L && to > 1L) {
                conn.execute(null, """
                    CREATE TABLE store_meta (
                      key   TEXT NOT NULL PRIMARY KEY,
                      value TEXT NOT NULL
                    )""".trimIndent(), 0)
                conn.execute(null, """
                    CREATE TABLE schema_feature (
                      name     TEXT NOT NULL PRIMARY KEY,
                      added_in TEXT NOT NULL
                    )""".trimIndent(), 0)
                conn.execute(null, """
                    CREATE TABLE json_mirror (
                      name           TEXT NOT NULL PRIMARY KEY,
                      json_size      INTEGER NOT NULL,
                      json_mtime_ns  INTEGER NOT NULL,
                      synced_utc     INTEGER NOT NULL,
                      malformed      INTEGER NOT NULL DEFAULT 0,
                      rows_stamp     TEXT,
                      content_sha256 TEXT
                    )""".trimIndent(), 0)
                conn.execute(null, """
                    CREATE TABLE mirror_row (
                      mirror_name TEXT NOT NULL,
                      row_key     TEXT NOT NULL,
                      row_hash    TEXT NOT NULL,
                      PRIMARY KEY (mirror_name, row_key)
                    )""".trimIndent(), 0)
                conn.execute(null, """
                    CREATE TABLE rig_setting (
                      id          TEXT NOT NULL PRIMARY KEY,
                      origin      TEXT NOT NULL,
                      updated_hlc INTEGER NOT NULL,
                      deleted     INTEGER NOT NULL DEFAULT 0,
                      value_json  TEXT NOT NULL              -- the field's JSON value, as the file holds it
                    )""".trimIndent(), 0)
                conn.execute(null, """
                    CREATE TABLE project_link (
                      id          TEXT NOT NULL PRIMARY KEY,
                      origin      TEXT NOT NULL,
                      updated_hlc INTEGER NOT NULL,
                      deleted     INTEGER NOT NULL DEFAULT 0,
                      target_key  TEXT,
                      notes       TEXT,
                      target_id   TEXT,
                      managed     INTEGER                    -- NULL = UNKNOWN (an older build dropped it), never 0
                    )""".trimIndent(), 0)
                conn.execute(null, """
                    CREATE TABLE project_name (
                      id          TEXT NOT NULL PRIMARY KEY,
                      origin      TEXT NOT NULL,
                      updated_hlc INTEGER NOT NULL,
                      deleted     INTEGER NOT NULL DEFAULT 0,
                      folder_name TEXT NOT NULL
                    )""".trimIndent(), 0)
                conn.execute(null, """
                    CREATE TABLE project_stacking (
                      id                          TEXT NOT NULL PRIMARY KEY,
                      origin                      TEXT NOT NULL,
                      updated_hlc                 INTEGER NOT NULL,
                      deleted                     INTEGER NOT NULL DEFAULT 0,
                      drizzle                     INTEGER,
                      drizzle_scale               REAL,
                      framing                     TEXT,
                      frame_selection_limits_json TEXT
                    )""".trimIndent(), 0)
                conn.execute(null, """
                    CREATE TABLE project_object_names (
                      id              TEXT NOT NULL PRIMARY KEY,
                      origin          TEXT NOT NULL,
                      updated_hlc     INTEGER NOT NULL,
                      deleted         INTEGER NOT NULL DEFAULT 0,
                      merge_into_json TEXT NOT NULL,
                      separate_json   TEXT NOT NULL,
                      skip_json       TEXT NOT NULL
                    )""".trimIndent(), 0)
                conn.execute(null, """
                    CREATE TABLE project_flat_picks (
                      id          TEXT NOT NULL PRIMARY KEY,
                      origin      TEXT NOT NULL,
                      updated_hlc INTEGER NOT NULL,
                      deleted     INTEGER NOT NULL DEFAULT 0,
                      picks_json  TEXT NOT NULL
                    )""".trimIndent(), 0)
                conn.execute(null, """
                    CREATE TABLE reviewed_lights (
                      id              TEXT NOT NULL PRIMARY KEY,
                      origin          TEXT NOT NULL,
                      updated_hlc     INTEGER NOT NULL,
                      deleted         INTEGER NOT NULL DEFAULT 0,
                      date_obs_json   TEXT NOT NULL,         -- the DATE-OBS millis array, as the file holds it
                      reviewed_at_utc TEXT                   -- ISO, display only
                    )""".trimIndent(), 0)
                conn.execute(null, """
                    CREATE TABLE stacked_lights (
                      id             TEXT NOT NULL PRIMARY KEY,
                      origin         TEXT NOT NULL,
                      updated_hlc    INTEGER NOT NULL,
                      deleted        INTEGER NOT NULL DEFAULT 0,
                      date_obs_json  TEXT NOT NULL,
                      stacked_at_utc TEXT
                    )""".trimIndent(), 0)
                // This is the version-2 shape of stacked_master, without integer_resample, which
                // the next block adds.
                conn.execute(null, """
                    CREATE TABLE stacked_master (
                      id              TEXT NOT NULL PRIMARY KEY,
                      origin          TEXT NOT NULL,
                      updated_hlc     INTEGER NOT NULL,
                      deleted         INTEGER NOT NULL DEFAULT 0,
                      project_key     TEXT NOT NULL,
                      unit_target     TEXT,
                      unit_binning    TEXT,
                      unit_filter_key TEXT,                  -- NULL is a real key (the folded "no FILTER")
                      paths_json      TEXT NOT NULL,         -- project-relative inside the project, absolute outside: the file's rule
                      ran_over_json   TEXT NOT NULL,
                      integrated_json TEXT NOT NULL,
                      form            TEXT,                  -- a CalibratedForm id, a String: never an enum
                      drizzle         INTEGER NOT NULL,
                      stacked_at_utc  TEXT,
                      ord             INTEGER NOT NULL       -- the entry's place in its project's list
                    )""".trimIndent(), 0)
                conn.execute(null, "CREATE INDEX stacked_master_by_project " +
                    "ON stacked_master(project_key)", 0)
                conn.execute(null, """
                    CREATE TABLE master_annotation (
                      id                TEXT NOT NULL PRIMARY KEY,
                      origin            TEXT NOT NULL,
                      updated_hlc       INTEGER NOT NULL,
                      deleted           INTEGER NOT NULL DEFAULT 0,
                      gain              INTEGER,
                      "offset"          INTEGER,
                      readout_mode_name TEXT,
                      temp_c            INTEGER,
                      exposure_sec      REAL,
                      binning           TEXT,
                      filter            TEXT,
                      rotator_deg       REAL
                    )""".trimIndent(), 0)
                conn.execute(null, """
                    CREATE TABLE association_override (
                      id          TEXT NOT NULL PRIMARY KEY,
                      origin      TEXT NOT NULL,
                      updated_hlc INTEGER NOT NULL,
                      deleted     INTEGER NOT NULL DEFAULT 0,
                      group_key   TEXT NOT NULL,
                      kind        TEXT NOT NULL,
                      master      TEXT NOT NULL
                    )""".trimIndent(), 0)
                conn.execute(null, """
                    CREATE TABLE master_pre_calibration (
                      id           TEXT NOT NULL PRIMARY KEY,
                      origin       TEXT NOT NULL,
                      updated_hlc  INTEGER NOT NULL,
                      deleted      INTEGER NOT NULL DEFAULT 0,
                      override_key TEXT NOT NULL,
                      master       TEXT NOT NULL
                    )""".trimIndent(), 0)
            }
            // Runs whenever the upgrade crosses from version 2 to 3, whether it starts at 0, 1 or
            // 2. For from = 1, to = 3 both blocks run with the tables first, so the ALTER TABLE
            // finds stacked_master. For from = 2, to = 3 only this block runs.
            if (from <= 2L && to > 2L) {
                conn.execute(null,
                    "ALTER TABLE stacked_master ADD COLUMN integer_resample INTEGER", 0)
            }
        }

        /** Upgrade from [from] to [to]: the schema steps up to each
         *  callback's version run first, then the callback, in ascending
         *  version order; the steps left above the last callback run at the
         *  end. */
        override fun migrate(conn: SqlDriver, from: Long, to: Long,
                       vararg catalogLoaders: AfterVersion): QueryResult.Value<Unit> {
            // cursor is the version the schema steps have reached. It starts at from and only
            // moves forward.
            var cursor = from
            // Only callbacks whose afterVersion lies in [from, to) are kept: one at to or above
            // belongs to a later upgrade, and one below from has already run. sortedWith is
            // stable, so callbacks that share a version keep the order they were passed in.
            val ascending = catalogLoaders
                .filter { from <= it.afterVersion && it.afterVersion < to }
                .sortedWith(VersionComparator)
            // Trace for from = 1, to = 3 with callbacks at 2 and 1: they sort to 1, 2. Steps(1, 2)
            // create the tables, callback 1 runs and cursor becomes 2. Steps(2, 3) add
            // integer_resample, callback 2 runs and cursor becomes 3. The final step call is then
            // skipped.
            for (migration in ascending) {
                // The schema is brought exactly to afterVersion + 1 before the callback, so the
                // callback sees that version's tables. For a second callback at the same version,
                // from equals to here and no step runs.
                applySchemaSteps(conn, cursor, migration.afterVersion + 1)
                migration.block(conn)
                // Moving cursor past this version keeps the next call from repeating steps already
                // applied.
                cursor = migration.afterVersion + 1
            }
            // Covers the steps above the last callback, or the whole range when no callback was
            // kept. With from >= to, neither this nor the loop does anything.
            if (cursor < to) applySchemaSteps(conn, cursor, to)
            return QueryResult.Unit
        }

        /** Orders the callbacks by their version, ascending. */
        private object VersionComparator : Comparator<AfterVersion> {
            /**
             * Uses Long.compareTo rather than subtraction, so the Int result cannot overflow.
             */
            override fun compare(a: AfterVersion, b: AfterVersion): Int = a.afterVersion.compareTo(b.afterVersion)
        }

    }
}
