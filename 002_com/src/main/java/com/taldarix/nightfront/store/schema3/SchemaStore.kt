/*
 * Defines version 3 of the shared store's SQLite schema and the database object built on it.
 * SchemaStore hands one SqlDriver to both the inherited transaction support and its queries
 * object. The nested Migrations object has two paths: create lays down the whole schema on an
 * empty database, and migrate upgrades an older one. migrate runs applySchemaSteps in slices
 * between AfterVersion callbacks, so each callback sees the schema as of its own version. create
 * and applySchemaSteps spell out the same DDL, so a change to one must be repeated in the other.
 */
package com.taldarix.nightfront.store.schema3

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.taldarix.nightfront.store.schema2.SharedStoreDatabase
import com.taldarix.nightfront.store.schema2.SharedStoreQueries

/**
 * The transaction support inherited from TransacterImpl and the queries object go through the same
 * driver instance passed in here.
 */
internal class SchemaStore(driver: SqlDriver) : TransacterImpl(driver), SharedStoreDatabase {

    /**
     * Built once per SchemaStore from the constructor's driver. It is the only query object this
     * class exposes.
     */
    override val queries: SharedStoreQueries = SharedStoreQueries(driver)

    /**
     * Migrations is a stateless singleton. Every method takes the driver as an argument, so one
     * object serves any number of stores.
     */
    object Migrations : SqlSchema<QueryResult.Value<Unit>> {
        // Must equal the highest bound that applySchemaSteps handles, here the block guarded by
        // oldVersion <= 2. Raising it without a matching block there and matching DDL in create
        // would record a version whose tables or columns were never made.
        override val version: Long
            get() = 3

        // Creates the current schema on an empty database.
        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            // Each statement binds nothing, hence parameters = 0. The null identifier keeps these
            // one-off DDL strings out of the driver's statement cache. trimMargin strips
            // everything up to and including each leading bar, leaving flush-left SQL whose
            // trailing -- comments SQLite ignores.
            driver.execute(
                identifier = null,
                sql = """
                    |CREATE TABLE store_meta (
                    |  key   TEXT NOT NULL PRIMARY KEY,   -- store_kind, store_id, computer_id, computer_name, computer_slug, config_stem,
                    |  value TEXT NOT NULL                -- generation, hlc, created_by_version, published_generation, published_stamp
                    |)
                """.trimMargin(),
                parameters = 0,
            )
            // One row per name: a second insert of the same name fails on the primary key.
            driver.execute(
                identifier = null,
                sql = """
                    |CREATE TABLE schema_feature (
                    |  name     TEXT NOT NULL PRIMARY KEY,
                    |  added_in TEXT NOT NULL
                    |)
                """.trimMargin(),
                parameters = 0,
            )
            // json_mirror starts with five columns here. rows_stamp and content_sha256 are
            // appended later in create by ALTER TABLE. malformed defaults to 0, so a row written
            // without it reads as having no unreadable lines.
            driver.execute(
                identifier = null,
                sql = """
                    |CREATE TABLE json_mirror (
                    |  name          TEXT NOT NULL PRIMARY KEY,
                    |  json_size     INTEGER NOT NULL,
                    |  json_mtime_ns INTEGER NOT NULL,
                    |  synced_utc    INTEGER NOT NULL,
                    |  malformed     INTEGER NOT NULL DEFAULT 0   -- lines of an append-only file the import could not read (still counted)
                    |)
                """.trimMargin(),
                parameters = 0,
            )
            // forecast_fetch opens with id, origin, updated_hlc and deleted, which every table
            // from here through plan_export repeats. deleted defaults to 0, so a row inserted
            // without it is not marked deleted. fetched_utc and recorded_utc may be NULL, unlike
            // latitude and longitude.
            driver.execute(
                identifier = null,
                sql = """
                    |CREATE TABLE forecast_fetch (
                    |  id              TEXT NOT NULL PRIMARY KEY,
                    |  origin          TEXT NOT NULL,
                    |  updated_hlc     INTEGER NOT NULL,
                    |  deleted         INTEGER NOT NULL DEFAULT 0,
                    |  source          TEXT NOT NULL,       -- '7timer' | 'astrospheric' | 'none' | 'stale-cache' (frozen spellings)
                    |  stale_cache_tag TEXT,
                    |  latitude        REAL NOT NULL,
                    |  longitude       REAL NOT NULL,
                    |  site_key        TEXT NOT NULL,       -- ForecastHistory.siteKeyOf: the cache's 2-decimal key
                    |  fetched_utc     INTEGER,             -- epoch ms; NULL for 'none'
                    |  recorded_utc    INTEGER,             -- epoch ms
                    |  columns_json    TEXT NOT NULL,       -- which variables the source carried: a variable it lacks is absent, never 0
                    |  hash            TEXT NOT NULL,
                    |  nights_json     TEXT NOT NULL        -- the line's "nights" array, unchanged
                    |)
                """.trimMargin(),
                parameters = 0,
            )
            // The index leads with site_key, so SQLite can use it for lookups on site_key alone as
            // well as on site_key together with source.
            driver.execute(
                identifier = null,
                sql = "CREATE INDEX forecast_fetch_by_site ON forecast_fetch(site_key, source)",
                parameters = 0,
            )
            // Only id is the primary key. Two rows may therefore share a sample_key.
            driver.execute(
                identifier = null,
                sql = """
                    |CREATE TABLE overhead_sample (
                    |  id                TEXT NOT NULL PRIMARY KEY,
                    |  origin            TEXT NOT NULL,
                    |  updated_hlc       INTEGER NOT NULL,
                    |  deleted           INTEGER NOT NULL DEFAULT 0,
                    |  sample_key        TEXT NOT NULL,     -- kind|startLocal: the store's own key
                    |  kind              TEXT NOT NULL,
                    |  night_date        TEXT NOT NULL,
                    |  start_utc         TEXT,
                    |  seconds           REAL,
                    |  imaging_system_id TEXT,
                    |  process_id        TEXT,
                    |  log_file          TEXT,
                    |  slew_cell         TEXT,
                    |  attempts          INTEGER,
                    |  runaway           TEXT,
                    |  plan_export_id    TEXT,              -- reserved: the plan_export row the sample's night was planned by
                    |  payload_json      TEXT NOT NULL
                    |)
                """.trimMargin(),
                parameters = 0,
            )
            // A plain, non-unique index: it speeds lookups by sample_key but does not stop
            // duplicates.
            driver.execute(
                identifier = null,
                sql = "CREATE INDEX overhead_sample_by_key ON overhead_sample(sample_key)",
                parameters = 0,
            )
            // night_date and payload_json are required. imaging_system_id and light_frames may be
            // NULL.
            driver.execute(
                identifier = null,
                sql = """
                    |CREATE TABLE overhead_night (
                    |  id                TEXT NOT NULL PRIMARY KEY,
                    |  origin            TEXT NOT NULL,
                    |  updated_hlc       INTEGER NOT NULL,
                    |  deleted           INTEGER NOT NULL DEFAULT 0,
                    |  night_date        TEXT NOT NULL,
                    |  imaging_system_id TEXT,
                    |  light_frames      INTEGER,
                    |  payload_json      TEXT NOT NULL
                    |)
                """.trimMargin(),
                parameters = 0,
            )
            // size and mtime_ms are nullable, so a row may name a log_file with no size or
            // mtime_ms stored.
            driver.execute(
                identifier = null,
                sql = """
                    |CREATE TABLE overhead_log_file (
                    |  id           TEXT NOT NULL PRIMARY KEY,
                    |  origin       TEXT NOT NULL,
                    |  updated_hlc  INTEGER NOT NULL,
                    |  deleted      INTEGER NOT NULL DEFAULT 0,
                    |  log_file     TEXT NOT NULL,
                    |  size         INTEGER,
                    |  mtime_ms     INTEGER,
                    |  payload_json TEXT NOT NULL
                    |)
                """.trimMargin(),
                parameters = 0,
            )
            // Apart from the four shared columns, overhead_record keeps only a type next to its
            // payload_json, with no index.
            driver.execute(
                identifier = null,
                sql = """
                    |CREATE TABLE overhead_record (
                    |  id           TEXT NOT NULL PRIMARY KEY,
                    |  origin       TEXT NOT NULL,
                    |  updated_hlc  INTEGER NOT NULL,
                    |  deleted      INTEGER NOT NULL DEFAULT 0,
                    |  type         TEXT NOT NULL,
                    |  payload_json TEXT NOT NULL
                    |)
                """.trimMargin(),
                parameters = 0,
            )
            // ord is NOT NULL with no default, so every insert into plan_variant must supply it.
            // edited_since_generated defaults to 0.
            driver.execute(
                identifier = null,
                sql = """
                    |CREATE TABLE plan_variant (
                    |  id                     TEXT NOT NULL PRIMARY KEY,
                    |  origin                 TEXT NOT NULL,
                    |  updated_hlc            INTEGER NOT NULL,
                    |  deleted                INTEGER NOT NULL DEFAULT 0,
                    |  ord                    INTEGER NOT NULL,
                    |  site_id                TEXT,
                    |  name                   TEXT NOT NULL,
                    |  origin_kind            TEXT NOT NULL,
                    |  created_at_utc         TEXT NOT NULL,
                    |  edited_since_generated INTEGER NOT NULL DEFAULT 0,
                    |  plan_json              TEXT NOT NULL
                    |)
                """.trimMargin(),
                parameters = 0,
            )
            // variant_id is nullable and declares no foreign key, so SQLite does not check it
            // against plan_variant.
            driver.execute(
                identifier = null,
                sql = """
                    |CREATE TABLE plan_selection (
                    |  id                TEXT NOT NULL PRIMARY KEY,
                    |  origin            TEXT NOT NULL,
                    |  updated_hlc       INTEGER NOT NULL,
                    |  deleted           INTEGER NOT NULL DEFAULT 0,
                    |  variant_id        TEXT,
                    |  scoring_mask_json TEXT,              -- NULL = none switched off (the sidecar's own null)
                    |  saved_utc         INTEGER NOT NULL   -- epoch seconds, the sidecar's savedAtEpochSec
                    |)
                """.trimMargin(),
                parameters = 0,
            )
            // Of the numeric columns, only planned_weight may be NULL. nights, horizon_months and
            // expected_utilization are all required.
            driver.execute(
                identifier = null,
                sql = """
                    |CREATE TABLE seasonal_plan (
                    |  id                   TEXT NOT NULL PRIMARY KEY,
                    |  origin               TEXT NOT NULL,
                    |  updated_hlc          INTEGER NOT NULL,
                    |  deleted              INTEGER NOT NULL DEFAULT 0,
                    |  site_id              TEXT,           -- the plan's own stamp (SeasonalPlanFile.siteId); NULL = home / one site
                    |  saved_utc            INTEGER NOT NULL,
                    |  start_date           TEXT NOT NULL,
                    |  nights               INTEGER NOT NULL,
                    |  horizon_months       INTEGER NOT NULL,
                    |  effort               TEXT NOT NULL,
                    |  planned_weight       REAL,           -- NULL = predates category weighting; never defaulted to 1.0
                    |  expected_utilization REAL NOT NULL,
                    |  plan_json            TEXT NOT NULL
                    |)
                """.trimMargin(),
                parameters = 0,
            )
            // size_bytes and plan_gz are both required. night_date, planner and variant_id may be
            // NULL.
            driver.execute(
                identifier = null,
                sql = """
                    |CREATE TABLE plan_export (
                    |  id           TEXT NOT NULL PRIMARY KEY,
                    |  origin       TEXT NOT NULL,
                    |  updated_hlc  INTEGER NOT NULL,
                    |  deleted      INTEGER NOT NULL DEFAULT 0,
                    |  kind         TEXT NOT NULL,          -- 'targets-for-tonight' | 'nightfront-plan' | 'replan' | 'copied'
                    |  night_date   TEXT,
                    |  exported_utc INTEGER NOT NULL,
                    |  file_name    TEXT NOT NULL,
                    |  planner      TEXT,
                    |  variant_id   TEXT,
                    |  size_bytes   INTEGER NOT NULL,
                    |  plan_gz      BLOB NOT NULL
                    |)
                """.trimMargin(),
                parameters = 0,
            )
            // These two ALTERs and mirror_row repeat the version 3 block of applySchemaSteps. As a
            // result, a freshly created store ends with the same json_mirror column order as one
            // upgraded from version 2.
            driver.execute(identifier = null, sql = "ALTER TABLE json_mirror ADD COLUMN rows_stamp TEXT", parameters = 0)
            driver.execute(identifier = null, sql = "ALTER TABLE json_mirror ADD COLUMN content_sha256 TEXT", parameters = 0)
            // Keyed on the pair, so each mirror_name holds at most one row per row_key. The same
            // row_key may recur under different mirror names.
            driver.execute(
                identifier = null,
                sql = """
                    |CREATE TABLE mirror_row (
                    |  mirror_name TEXT NOT NULL,
                    |  row_key     TEXT NOT NULL,
                    |  row_hash    TEXT NOT NULL,
                    |  PRIMARY KEY (mirror_name, row_key)
                    |)
                """.trimMargin(),
                parameters = 0,
            )
            // QueryResult.Unit is an already-completed value, so callers get no asynchronous work
            // back.
            return QueryResult.Unit
        }

        // Runs every schema step that lies between oldVersion and newVersion.
        private fun applySchemaSteps(driver: SqlDriver, oldVersion: Long, newVersion: Long) {
            // Each guard tests whether the range from oldVersion up to newVersion crosses one
            // version boundary. A call spanning several versions runs every crossed block in
            // order, and a call with equal bounds runs none.
            when {
                // This block brings a store up to version 2 by creating all of that version's
                // tables at once. None of its CREATE statements says IF NOT EXISTS, so on a store
                // that already holds the tables they would fail. The guard limits the block to
                // calls starting at version 1 or lower: oldVersion 1 with newVersion 3 passes,
                // oldVersion 2 does not.
                oldVersion <= 1 && newVersion > 1 -> {
                    // This DDL must stay identical to create's, since a store built by create and
                    // one upgraded through here are both treated as version 2 before the next
                    // block.
                    driver.execute(
                        identifier = null,
                        sql = """
                            |CREATE TABLE store_meta (
                            |  key   TEXT NOT NULL PRIMARY KEY,   -- store_kind, store_id, computer_id, computer_name, computer_slug, config_stem,
                            |  value TEXT NOT NULL                -- generation, hlc, created_by_version, published_generation, published_stamp
                            |)
                        """.trimMargin(),
                        parameters = 0,
                    )
                    driver.execute(
                        identifier = null,
                        sql = """
                            |CREATE TABLE schema_feature (
                            |  name     TEXT NOT NULL PRIMARY KEY,
                            |  added_in TEXT NOT NULL
                            |)
                        """.trimMargin(),
                        parameters = 0,
                    )
                    driver.execute(
                        identifier = null,
                        sql = """
                            |CREATE TABLE json_mirror (
                            |  name          TEXT NOT NULL PRIMARY KEY,
                            |  json_size     INTEGER NOT NULL,
                            |  json_mtime_ns INTEGER NOT NULL,
                            |  synced_utc    INTEGER NOT NULL,
                            |  malformed     INTEGER NOT NULL DEFAULT 0   -- lines of an append-only file the import could not read (still counted)
                            |)
                        """.trimMargin(),
                        parameters = 0,
                    )
                    driver.execute(
                        identifier = null,
                        sql = """
                            |CREATE TABLE forecast_fetch (
                            |  id              TEXT NOT NULL PRIMARY KEY,
                            |  origin          TEXT NOT NULL,
                            |  updated_hlc     INTEGER NOT NULL,
                            |  deleted         INTEGER NOT NULL DEFAULT 0,
                            |  source          TEXT NOT NULL,       -- '7timer' | 'astrospheric' | 'none' | 'stale-cache' (frozen spellings)
                            |  stale_cache_tag TEXT,
                            |  latitude        REAL NOT NULL,
                            |  longitude       REAL NOT NULL,
                            |  site_key        TEXT NOT NULL,       -- ForecastHistory.siteKeyOf: the cache's 2-decimal key
                            |  fetched_utc     INTEGER,             -- epoch ms; NULL for 'none'
                            |  recorded_utc    INTEGER,             -- epoch ms
                            |  columns_json    TEXT NOT NULL,       -- which variables the source carried: a variable it lacks is absent, never 0
                            |  hash            TEXT NOT NULL,
                            |  nights_json     TEXT NOT NULL        -- the line's "nights" array, unchanged
                            |)
                        """.trimMargin(),
                        parameters = 0,
                    )
                    // Each index is made right after its table, as in create. An index statement
                    // placed above its table would fail because the table would not exist yet.
                    driver.execute(
                        identifier = null,
                        sql = "CREATE INDEX forecast_fetch_by_site ON forecast_fetch(site_key, source)",
                        parameters = 0,
                    )
                    driver.execute(
                        identifier = null,
                        sql = """
                            |CREATE TABLE overhead_sample (
                            |  id                TEXT NOT NULL PRIMARY KEY,
                            |  origin            TEXT NOT NULL,
                            |  updated_hlc       INTEGER NOT NULL,
                            |  deleted           INTEGER NOT NULL DEFAULT 0,
                            |  sample_key        TEXT NOT NULL,     -- kind|startLocal: the store's own key
                            |  kind              TEXT NOT NULL,
                            |  night_date        TEXT NOT NULL,
                            |  start_utc         TEXT,
                            |  seconds           REAL,
                            |  imaging_system_id TEXT,
                            |  process_id        TEXT,
                            |  log_file          TEXT,
                            |  slew_cell         TEXT,
                            |  attempts          INTEGER,
                            |  runaway           TEXT,
                            |  plan_export_id    TEXT,              -- reserved: the plan_export row the sample's night was planned by
                            |  payload_json      TEXT NOT NULL
                            |)
                        """.trimMargin(),
                        parameters = 0,
                    )
                    driver.execute(
                        identifier = null,
                        sql = "CREATE INDEX overhead_sample_by_key ON overhead_sample(sample_key)",
                        parameters = 0,
                    )
                    driver.execute(
                        identifier = null,
                        sql = """
                            |CREATE TABLE overhead_night (
                            |  id                TEXT NOT NULL PRIMARY KEY,
                            |  origin            TEXT NOT NULL,
                            |  updated_hlc       INTEGER NOT NULL,
                            |  deleted           INTEGER NOT NULL DEFAULT 0,
                            |  night_date        TEXT NOT NULL,
                            |  imaging_system_id TEXT,
                            |  light_frames      INTEGER,
                            |  payload_json      TEXT NOT NULL
                            |)
                        """.trimMargin(),
                        parameters = 0,
                    )
                    driver.execute(
                        identifier = null,
                        sql = """
                            |CREATE TABLE overhead_log_file (
                            |  id           TEXT NOT NULL PRIMARY KEY,
                            |  origin       TEXT NOT NULL,
                            |  updated_hlc  INTEGER NOT NULL,
                            |  deleted      INTEGER NOT NULL DEFAULT 0,
                            |  log_file     TEXT NOT NULL,
                            |  size         INTEGER,
                            |  mtime_ms     INTEGER,
                            |  payload_json TEXT NOT NULL
                            |)
                        """.trimMargin(),
                        parameters = 0,
                    )
                    driver.execute(
                        identifier = null,
                        sql = """
                            |CREATE TABLE overhead_record (
                            |  id           TEXT NOT NULL PRIMARY KEY,
                            |  origin       TEXT NOT NULL,
                            |  updated_hlc  INTEGER NOT NULL,
                            |  deleted      INTEGER NOT NULL DEFAULT 0,
                            |  type         TEXT NOT NULL,
                            |  payload_json TEXT NOT NULL
                            |)
                        """.trimMargin(),
                        parameters = 0,
                    )
                    driver.execute(
                        identifier = null,
                        sql = """
                            |CREATE TABLE plan_variant (
                            |  id                     TEXT NOT NULL PRIMARY KEY,
                            |  origin                 TEXT NOT NULL,
                            |  updated_hlc            INTEGER NOT NULL,
                            |  deleted                INTEGER NOT NULL DEFAULT 0,
                            |  ord                    INTEGER NOT NULL,
                            |  site_id                TEXT,
                            |  name                   TEXT NOT NULL,
                            |  origin_kind            TEXT NOT NULL,
                            |  created_at_utc         TEXT NOT NULL,
                            |  edited_since_generated INTEGER NOT NULL DEFAULT 0,
                            |  plan_json              TEXT NOT NULL
                            |)
                        """.trimMargin(),
                        parameters = 0,
                    )
                    driver.execute(
                        identifier = null,
                        sql = """
                            |CREATE TABLE plan_selection (
                            |  id                TEXT NOT NULL PRIMARY KEY,
                            |  origin            TEXT NOT NULL,
                            |  updated_hlc       INTEGER NOT NULL,
                            |  deleted           INTEGER NOT NULL DEFAULT 0,
                            |  variant_id        TEXT,
                            |  scoring_mask_json TEXT,              -- NULL = none switched off (the sidecar's own null)
                            |  saved_utc         INTEGER NOT NULL   -- epoch seconds, the sidecar's savedAtEpochSec
                            |)
                        """.trimMargin(),
                        parameters = 0,
                    )
                    driver.execute(
                        identifier = null,
                        sql = """
                            |CREATE TABLE seasonal_plan (
                            |  id                   TEXT NOT NULL PRIMARY KEY,
                            |  origin               TEXT NOT NULL,
                            |  updated_hlc          INTEGER NOT NULL,
                            |  deleted              INTEGER NOT NULL DEFAULT 0,
                            |  site_id              TEXT,           -- the plan's own stamp (SeasonalPlanFile.siteId); NULL = home / one site
                            |  saved_utc            INTEGER NOT NULL,
                            |  start_date           TEXT NOT NULL,
                            |  nights               INTEGER NOT NULL,
                            |  horizon_months       INTEGER NOT NULL,
                            |  effort               TEXT NOT NULL,
                            |  planned_weight       REAL,           -- NULL = predates category weighting; never defaulted to 1.0
                            |  expected_utilization REAL NOT NULL,
                            |  plan_json            TEXT NOT NULL
                            |)
                        """.trimMargin(),
                        parameters = 0,
                    )
                    // plan_export is the last table of this block. The version 3 block only alters
                    // json_mirror and adds mirror_row, so none of these tables changes between
                    // versions 2 and 3.
                    driver.execute(
                        identifier = null,
                        sql = """
                            |CREATE TABLE plan_export (
                            |  id           TEXT NOT NULL PRIMARY KEY,
                            |  origin       TEXT NOT NULL,
                            |  updated_hlc  INTEGER NOT NULL,
                            |  deleted      INTEGER NOT NULL DEFAULT 0,
                            |  kind         TEXT NOT NULL,          -- 'targets-for-tonight' | 'nightfront-plan' | 'replan' | 'copied'
                            |  night_date   TEXT,
                            |  exported_utc INTEGER NOT NULL,
                            |  file_name    TEXT NOT NULL,
                            |  planner      TEXT,
                            |  variant_id   TEXT,
                            |  size_bytes   INTEGER NOT NULL,
                            |  plan_gz      BLOB NOT NULL
                            |)
                        """.trimMargin(),
                        parameters = 0,
                    )
                }
            }
            // A separate if rather than another when branch, so the version 3 additions still run
            // in the same call after the block above. oldVersion 1 with newVersion 3 runs both;
            // oldVersion 2 with newVersion 3 runs only this one; oldVersion 3 runs neither.
            if (oldVersion <= 2 && newVersion > 2) {
                // ADD COLUMN puts each column after malformed. With no default, rows already in
                // json_mirror read NULL for rows_stamp and content_sha256.
                driver.execute(identifier = null, sql = "ALTER TABLE json_mirror ADD COLUMN rows_stamp TEXT", parameters = 0)
                driver.execute(identifier = null, sql = "ALTER TABLE json_mirror ADD COLUMN content_sha256 TEXT", parameters = 0)
                // Made here, after the json_mirror columns, with the same shape as in create.
                driver.execute(
                    identifier = null,
                    sql = """
                        |CREATE TABLE mirror_row (
                        |  mirror_name TEXT NOT NULL,
                        |  row_key     TEXT NOT NULL,
                        |  row_hash    TEXT NOT NULL,
                        |  PRIMARY KEY (mirror_name, row_key)
                        |)
                    """.trimMargin(),
                    parameters = 0,
                )
            }
        }

        // Runs the callbacks in version order, each after the steps that precede it.
        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> {
            // lastVersion is the version the schema has reached so far. Each later call to
            // applySchemaSteps starts from it, so no block runs twice.
            var lastVersion = oldVersion
            // Keeps callbacks whose afterVersion runs from oldVersion up to newVersion - 1, then
            // orders them ascending. Example: oldVersion 1, newVersion 3, callbacks at 0, 2 and 1.
            // The 0 is dropped. Callback 1 runs after steps (1, 2), the version 2 block. Callback
            // 2 runs after steps (2, 3), the version 3 additions. lastVersion ends at 3, so the
            // closing call is skipped.
            callbacks
                .filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion }
                .sortedWith(compareBy { it.afterVersion })
                .forEach { callback ->
                    applySchemaSteps(driver = driver, oldVersion = lastVersion, newVersion = callback.afterVersion + 1)
                    // The block gets the same driver. It sees the tables the steps just made, and
                    // steps for later versions have not run yet.
                    callback.block(driver)
                    // For two callbacks with the same afterVersion, the second calls
                    // applySchemaSteps with equal bounds, which runs nothing. Only its block
                    // executes.
                    lastVersion = callback.afterVersion + 1
                }
            // Covers the steps past the last callback, or all of them when no callback qualified.
            // Example: with no callbacks, oldVersion 1 and newVersion 3 give one call to
            // applySchemaSteps(1, 3).
            if (lastVersion < newVersion) {
                // lastVersion is at least oldVersion here, since callbacks only raise it to
                // afterVersion + 1, which exceeds oldVersion.
                applySchemaSteps(driver = driver, oldVersion = lastVersion, newVersion = newVersion)
            }
            // Reached only after every step and callback has finished. An exception thrown by the
            // driver or a callback leaves migrate before this line.
            return QueryResult.Unit
        }
    }
}
