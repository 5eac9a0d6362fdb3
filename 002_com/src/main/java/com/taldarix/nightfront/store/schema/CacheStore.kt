/*
 * Defines the SQLite schema for a local cache database and opens that database over a given
 * SqlDriver. The private CacheStore class ties one driver to a single LocalStore query object and
 * to the transaction support inherited from TransacterImpl. Its nested SchemaMigration object
 * handles the schema in two ways: create builds a fresh version-5 database, while upgrade walks an
 * older one forward through numbered steps. migrate calls upgrade in pieces so that caller
 * callbacks can run between steps. Two extension members on KClass<CacheDatabase> are the entry
 * points: one returns the schema object and the other opens a new store.
 */
package com.taldarix.nightfront.store.schema

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.taldarix.nightfront.cache.CacheDatabase
import com.taldarix.nightfront.cache.LocalStore
import kotlin.reflect.KClass

/**
 * Local cache database over a single [SqlDriver], exposing its queries
 * through [LocalStore].
 */
private class CacheStore(db: SqlDriver) : TransacterImpl(db), CacheDatabase {

    /**
     * The same driver goes to both TransacterImpl and LocalStore, so queries and transactions run
     * against one driver. The query object is built once per store.
     */
    private val session = LocalStore(db)

    /**
     * Every read returns the same LocalStore instance rather than a new one.
     */
    override val storeQueries: LocalStore = session

    object SchemaMigration : SqlSchema<QueryResult.Value<Unit>> {
        /**
         * This is the version create produces and the upper bound callers pass to migrate. Raising
         * it needs a matching new step in upgrade and the same statements appended to create.
         */
        override val version: Long
            get() = 5L

        // Runs the schema steps for every version crossed between fromVersion and toVersion.
        private fun upgrade(db: SqlDriver, fromVersion: Long, toVersion: Long) {
            // Each block stands for the step from N to N+1 and runs only when fromVersion is at
            // most N and toVersion is above N. For example, going from 3 to 5 skips blocks 1 and 2
            // and runs blocks 3 and 4 in order. An empty range such as 3 to 3 runs nothing.
            if (fromVersion <= 1L && toVersion > 1L) {
                db.execute(null, "CREATE TABLE store_meta (\n  key   TEXT NOT NULL PRIMARY KEY,   -- store_kind, created_by_version\n  value TEXT NOT NULL\n)", 0)
                db.execute(null, "CREATE TABLE schema_feature (\n  name     TEXT NOT NULL PRIMARY KEY,\n  added_in TEXT NOT NULL\n)", 0)
                db.execute(null, "CREATE TABLE json_mirror (\n  name          TEXT NOT NULL PRIMARY KEY,\n  json_size     INTEGER NOT NULL,\n  json_mtime_ns INTEGER NOT NULL,\n  synced_utc    INTEGER NOT NULL,\n  header_json   TEXT NOT NULL\n)", 0)
                db.execute(null, "CREATE TABLE cache_entry (\n  namespace   TEXT NOT NULL,\n  key         TEXT NOT NULL,\n  value_json  TEXT NOT NULL,\n  fetched_utc INTEGER NOT NULL,\n  expires_utc INTEGER,\n  ord         INTEGER NOT NULL,\n  PRIMARY KEY (namespace, key)\n)", 0)
                db.execute(null, "CREATE TABLE header_cache (\n  rig_key     TEXT NOT NULL,\n  path_key    TEXT NOT NULL,\n  size        INTEGER NOT NULL,\n  mtime_ms    INTEGER NOT NULL,\n  header_json TEXT NOT NULL,\n  ord         INTEGER NOT NULL,\n  PRIMARY KEY (rig_key, path_key)\n)", 0)
                db.execute(null, "CREATE TABLE measurement (\n  rig_key      TEXT NOT NULL,\n  measurer     TEXT NOT NULL,\n  entry_key    TEXT NOT NULL,\n  payload_json TEXT NOT NULL,\n  ord          INTEGER NOT NULL,\n  PRIMARY KEY (rig_key, measurer, entry_key)\n)", 0)
                db.execute(null, "CREATE TABLE blink_draft (\n  rig_key     TEXT NOT NULL,\n  scope       TEXT NOT NULL,\n  project_key TEXT NOT NULL,\n  rel_path    TEXT NOT NULL,\n  verdict     TEXT NOT NULL,\n  date_obs_ms INTEGER,\n  updated_utc INTEGER NOT NULL,\n  ord         INTEGER NOT NULL,\n  PRIMARY KEY (rig_key, scope, project_key, rel_path)\n)", 0)
                db.execute(null, "CREATE TABLE remote_job (\n  job_id       TEXT NOT NULL PRIMARY KEY,\n  payload_json TEXT NOT NULL,\n  updated_utc  INTEGER NOT NULL,\n  ord          INTEGER NOT NULL\n)", 0)
            }
            // Besides adding mirror_cache_entry, this step empties cache_entry and json_mirror.
            // Any rows cached at version 2 or older are lost and must be fetched or mirrored
            // again.
            if (fromVersion <= 2L && toVersion > 2L) {
                db.execute(null, "CREATE TABLE mirror_cache_entry (\n  mirror_name TEXT NOT NULL,\n  namespace   TEXT NOT NULL,\n  key         TEXT NOT NULL,\n  value_json  TEXT NOT NULL,\n  fetched_utc INTEGER NOT NULL,\n  expires_utc INTEGER,\n  ord         INTEGER NOT NULL,\n  PRIMARY KEY (mirror_name, key)\n)", 0)
                db.execute(null, "DELETE FROM cache_entry", 0)
                db.execute(null, "DELETE FROM json_mirror", 0)
            }
            if (fromVersion <= 3L && toVersion > 3L) {
                db.execute(null, "CREATE TABLE sub_header (\n  scope          TEXT NOT NULL,\n  date_obs_ms    INTEGER NOT NULL,\n  project_id     TEXT,\n  target_id      TEXT,\n  mosaic_id      TEXT,\n  object_name    TEXT,\n  date_avg_ms    INTEGER,\n  filter         TEXT,\n  exposure_sec   REAL,\n  bin_x          INTEGER,\n  bin_y          INTEGER,\n  gain           INTEGER,\n  ra_deg         REAL,\n  dec_deg        REAL,\n  site_lat_deg   REAL,\n  site_long_deg  REAL,\n  cent_alt_deg   REAL,\n  airmass        REAL,\n  mpsas          REAL,\n  sky_brightness REAL,\n  pedestal       REAL,\n  rejected       INTEGER NOT NULL,\n  line_json      TEXT NOT NULL,\n  ord            INTEGER NOT NULL,\n  PRIMARY KEY (scope, date_obs_ms)\n)", 0)
                db.execute(null, "CREATE TABLE sub_measured (\n  scope        TEXT NOT NULL,\n  date_obs_ms  INTEGER NOT NULL,\n  project_id   TEXT,\n  target_id    TEXT,\n  mosaic_id    TEXT,\n  object_name  TEXT,\n  measurer     TEXT,\n  source       TEXT,\n  measured_by  TEXT,\n  pi_version   TEXT,\n  noise        REAL,\n  median       REAL,\n  mad          REAL,\n  star_count   INTEGER,\n  snr          REAL,\n  psf_snr      REAL,\n  fwhm         REAL,\n  eccentricity REAL,\n  line_json    TEXT NOT NULL,\n  ord          INTEGER NOT NULL,\n  PRIMARY KEY (scope, date_obs_ms)\n)", 0)
            }
            // The new NOT NULL column needs its DEFAULT 0 because existing json_mirror rows
            // receive a value for it when SQLite adds the column. import_sha256 is nullable and
            // needs no default.
            if (fromVersion <= 4L && toVersion > 4L) {
                db.execute(null, "ALTER TABLE json_mirror ADD COLUMN import_sha256 TEXT", 0)
                db.execute(null, "ALTER TABLE json_mirror ADD COLUMN rows_generation INTEGER NOT NULL DEFAULT 0", 0)
            }
        }

        /**
         * A fresh database gets the tables of all steps at once, in the same order. It ends with
         * the same two ALTER statements, so it has the same json_mirror columns as a database
         * upgraded to version 5. Any change to a step in upgrade must be mirrored here.
         */
        override fun create(db: SqlDriver): QueryResult.Value<Unit> {
            db.execute(null, "CREATE TABLE store_meta (\n  key   TEXT NOT NULL PRIMARY KEY,   -- store_kind, created_by_version\n  value TEXT NOT NULL\n)", 0)
            db.execute(null, "CREATE TABLE schema_feature (\n  name     TEXT NOT NULL PRIMARY KEY,\n  added_in TEXT NOT NULL\n)", 0)
            db.execute(null, "CREATE TABLE json_mirror (\n  name          TEXT NOT NULL PRIMARY KEY,\n  json_size     INTEGER NOT NULL,\n  json_mtime_ns INTEGER NOT NULL,\n  synced_utc    INTEGER NOT NULL,\n  header_json   TEXT NOT NULL\n)", 0)
            db.execute(null, "CREATE TABLE cache_entry (\n  namespace   TEXT NOT NULL,\n  key         TEXT NOT NULL,\n  value_json  TEXT NOT NULL,\n  fetched_utc INTEGER NOT NULL,\n  expires_utc INTEGER,\n  ord         INTEGER NOT NULL,\n  PRIMARY KEY (namespace, key)\n)", 0)
            db.execute(null, "CREATE TABLE header_cache (\n  rig_key     TEXT NOT NULL,\n  path_key    TEXT NOT NULL,\n  size        INTEGER NOT NULL,\n  mtime_ms    INTEGER NOT NULL,\n  header_json TEXT NOT NULL,\n  ord         INTEGER NOT NULL,\n  PRIMARY KEY (rig_key, path_key)\n)", 0)
            db.execute(null, "CREATE TABLE measurement (\n  rig_key      TEXT NOT NULL,\n  measurer     TEXT NOT NULL,\n  entry_key    TEXT NOT NULL,\n  payload_json TEXT NOT NULL,\n  ord          INTEGER NOT NULL,\n  PRIMARY KEY (rig_key, measurer, entry_key)\n)", 0)
            db.execute(null, "CREATE TABLE blink_draft (\n  rig_key     TEXT NOT NULL,\n  scope       TEXT NOT NULL,\n  project_key TEXT NOT NULL,\n  rel_path    TEXT NOT NULL,\n  verdict     TEXT NOT NULL,\n  date_obs_ms INTEGER,\n  updated_utc INTEGER NOT NULL,\n  ord         INTEGER NOT NULL,\n  PRIMARY KEY (rig_key, scope, project_key, rel_path)\n)", 0)
            db.execute(null, "CREATE TABLE remote_job (\n  job_id       TEXT NOT NULL PRIMARY KEY,\n  payload_json TEXT NOT NULL,\n  updated_utc  INTEGER NOT NULL,\n  ord          INTEGER NOT NULL\n)", 0)
            db.execute(null, "CREATE TABLE mirror_cache_entry (\n  mirror_name TEXT NOT NULL,\n  namespace   TEXT NOT NULL,\n  key         TEXT NOT NULL,\n  value_json  TEXT NOT NULL,\n  fetched_utc INTEGER NOT NULL,\n  expires_utc INTEGER,\n  ord         INTEGER NOT NULL,\n  PRIMARY KEY (mirror_name, key)\n)", 0)
            db.execute(null, "CREATE TABLE sub_header (\n  scope          TEXT NOT NULL,\n  date_obs_ms    INTEGER NOT NULL,\n  project_id     TEXT,\n  target_id      TEXT,\n  mosaic_id      TEXT,\n  object_name    TEXT,\n  date_avg_ms    INTEGER,\n  filter         TEXT,\n  exposure_sec   REAL,\n  bin_x          INTEGER,\n  bin_y          INTEGER,\n  gain           INTEGER,\n  ra_deg         REAL,\n  dec_deg        REAL,\n  site_lat_deg   REAL,\n  site_long_deg  REAL,\n  cent_alt_deg   REAL,\n  airmass        REAL,\n  mpsas          REAL,\n  sky_brightness REAL,\n  pedestal       REAL,\n  rejected       INTEGER NOT NULL,\n  line_json      TEXT NOT NULL,\n  ord            INTEGER NOT NULL,\n  PRIMARY KEY (scope, date_obs_ms)\n)", 0)
            db.execute(null, "CREATE TABLE sub_measured (\n  scope        TEXT NOT NULL,\n  date_obs_ms  INTEGER NOT NULL,\n  project_id   TEXT,\n  target_id    TEXT,\n  mosaic_id    TEXT,\n  object_name  TEXT,\n  measurer     TEXT,\n  source       TEXT,\n  measured_by  TEXT,\n  pi_version   TEXT,\n  noise        REAL,\n  median       REAL,\n  mad          REAL,\n  star_count   INTEGER,\n  snr          REAL,\n  psf_snr      REAL,\n  fwhm         REAL,\n  eccentricity REAL,\n  line_json    TEXT NOT NULL,\n  ord          INTEGER NOT NULL,\n  PRIMARY KEY (scope, date_obs_ms)\n)", 0)
            db.execute(null, "ALTER TABLE json_mirror ADD COLUMN import_sha256 TEXT", 0)
            db.execute(null, "ALTER TABLE json_mirror ADD COLUMN rows_generation INTEGER NOT NULL DEFAULT 0", 0)
            return QueryResult.Unit
        }

        // Interleaves the caller's after-version callbacks with the built-in schema steps.
        override fun migrate(db: SqlDriver, fromVersion: Long, toVersion: Long, vararg migrations: AfterVersion): QueryResult.Value<Unit> {
            // Holds the version the schema has reached so far, and each upgrade call resumes from
            // here.
            var applied = fromVersion
            // Only callbacks with afterVersion in [fromVersion, toVersion) are kept, sorted in
            // ascending order. For each one, the steps run up to afterVersion + 1 before its
            // block. For example, going from 1 to 5 with one callback at 2: upgrade(1, 3) runs
            // steps 1 and 2, the block runs, and applied becomes 3. If two callbacks share the
            // same afterVersion, both run, and the second upgrade call spans an empty range.
            migrations.filter { fromVersion <= it.afterVersion && it.afterVersion < toVersion }
                .sortedBy { it.afterVersion }
                .forEach { migration ->
                    upgrade(db, applied, migration.afterVersion + 1L)
                    // The block sees the schema as of version afterVersion + 1, not the final
                    // version.
                    migration.block.invoke(db)
                    applied = migration.afterVersion + 1L
                }
            // This finishes the steps left after the last callback, such as upgrade(3, 5) in the
            // example above. When no callback applies, it runs the whole range. When fromVersion
            // is not below toVersion, nothing runs.
            if (applied < toVersion) {
                upgrade(db, applied, toVersion)
            }
            return QueryResult.Unit
        }
    }
}

/**
 * Callers reach the shared SchemaMigration object through the CacheDatabase class reference, so
 * they can create or migrate without seeing the private CacheStore.
 */
internal val KClass<CacheDatabase>.migration: SqlSchema<QueryResult.Value<Unit>>
    get() = CacheStore.SchemaMigration

/**
 * Each call wraps the given driver in a new CacheStore with its own LocalStore.
 */
internal fun KClass<CacheDatabase>.open(db: SqlDriver): CacheDatabase = CacheStore(db)
