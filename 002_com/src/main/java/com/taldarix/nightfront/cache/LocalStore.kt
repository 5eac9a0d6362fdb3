/*
 * Exposes a SQLite database, reached through a SqlDriver, as typed reads and writes over
 * json_mirror, mirror_cache_entry, header_cache, measurement, blink_draft, remote_job, sub_header,
 * sub_measured, store_meta and schema_feature. Reads return Query objects that run their SELECT
 * when executed and map each cursor row by column position, either through a mapper the caller
 * supplies or through a row type's constructor. Writes bind positional parameters, run one
 * statement through the driver and then call notifyQueries with that table's name. Listeners
 * registered on the same table name are then told that their results may have changed. Several
 * writes can share one transaction through the inherited TransacterImpl, which holds these table
 * notices until the commit.
 */
package com.taldarix.nightfront.cache

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Holds no state of its own beyond the driver handed to TransacterImpl. Listeners are registered
 * on that driver, so several instances over one driver see the same data and share one listener
 * registry.
 */
public class LocalStore(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Takes no parameters, so it uses the library's Query factory, which itself listens on
     * schema_feature. Rows come back ordered by name. Both columns are read with !!, so a NULL in
     * either throws a NullPointerException instead of reaching the mapper.
     */
    public fun <T : Any> selectSchemaFeatures(mapper: (String, String) -> T): Query<T> =
        Query(-1370625840, arrayOf("schema_feature"), driver, "LocalStore.sq", "features", "SELECT name, added_in FROM schema_feature ORDER BY name") { cursor ->
            mapper(
                cursor.getString(0)!!,
                cursor.getString(1)!!
            )
        }

    /**
     * Passes the constructor as the mapper, so SchemaFeatureRow's parameters must follow the
     * SELECT: name first, added_in second. Both are Strings, so swapping them would compile
     * without complaint.
     */
    public fun getSchemaFeatures(): Query<SchemaFeatureRow> = selectSchemaFeatures(::SchemaFeatureRow)

    /**
     * Reads the json_mirror row with exactly this name through MirrorQuery. A name with no row
     * gives an empty result, not an error. All four columns are read with !!.
     */
    public fun <T : Any> selectMirror(name: String, mapper: (
        json_size: Long,
        json_mtime_ns: Long,
        synced_utc: Long,
        header_json: String
    ) -> T): Query<T> = MirrorQuery(name) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getString(3)!!
        )
    }

    /**
     * MirrorSummary's four parameters must match the column order json_size, json_mtime_ns,
     * synced_utc, header_json. The three Longs could be swapped without any type error.
     */
    public fun getMirror(name: String): Query<MirrorSummary> = selectMirror(name, ::MirrorSummary)

    /**
     * Extends the mirror read with two more columns. import_sha256 may be NULL and is passed on as
     * null. rows_generation is read with !!, so it must be non-NULL for every stored row,
     * including rows written by insertJsonMirror, which does not set it.
     */
    public fun <T : Any> selectMirrorRecord(name: String, mapper: (
        json_size: Long,
        json_mtime_ns: Long,
        synced_utc: Long,
        header_json: String,
        import_sha256: String?,
        rows_generation: Long
    ) -> T): Query<T> = MirrorRecordQuery(name) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4),
            cursor.getLong(5)!!
        )
    }

    /**
     * Positional constructor reference: MirrorRecord's six parameters follow the column order of
     * MirrorRecordQuery's SELECT.
     */
    public fun getMirrorRecord(name: String): Query<MirrorRecord> = selectMirrorRecord(name,
            ::MirrorRecord)

    /**
     * Returns the name and header_json of each mirror whose name starts with prefix. The test is
     * instr(name, ?) = 1, which matches the prefix literally, with no LIKE wildcards, and
     * case-sensitively. For prefix "rig1/", the name "rig1/a" gives instr 1 and matches, while
     * "x/rig1/a" gives 3 and does not.
     */
    public fun <T : Any> selectMirrorsWithPrefix(prefix: String, mapper: (name: String,
            header_json:
            String) -> T):
            Query<T> = MirrorsWithPrefixQuery(prefix) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!
        )
    }

    /**
     * The underlying SELECT has no ORDER BY, so rows arrive in whatever order SQLite produces.
     * Sort them on the Kotlin side if order matters.
     */
    public fun getMirrorsWithPrefix(prefix: String): Query<MirrorPrefixRow> =
            selectMirrorsWithPrefix(prefix, ::MirrorPrefixRow)

    /**
     * Returns one mirror's cache entries sorted by ord, with key breaking ties. expires_utc is
     * nullable and passed through; the other four columns are read with !!. The namespace column
     * that insertMirrorCacheEntry writes is not selected here.
     */
    public fun <T : Any> selectCacheEntries(mirrorName: String, mapper: (
        key: String,
        value_json: String,
        fetched_utc: Long,
        expires_utc: Long?,
        ord: Long
    ) -> T): Query<T> = CacheEntriesQuery(mirrorName) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3),
            cursor.getLong(4)!!
        )
    }

    /**
     * CacheEntry's constructor must take key, value_json, fetched_utc, expires_utc and ord in that
     * order.
     */
    public fun getCacheEntries(mirrorName: String): Query<CacheEntry> =
            selectCacheEntries(mirrorName, ::CacheEntry)

    /**
     * Returns the header cache rows for one rig_key, ordered by ord and then path_key. For
     * example, paths "b" with ord 2, "c" with ord 1 and "a" with ord 1 come back as a, c, b.
     */
    public fun <T : Any> selectHeaderCacheRows(rigKey: String, mapper: (
        path_key: String,
        size: Long,
        mtime_ms: Long,
        header_json: String,
        ord: Long
    ) -> T): Query<T> = HeaderCacheRowsQuery(rigKey) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getString(3)!!,
            cursor.getLong(4)!!
        )
    }

    /**
     * HeaderCacheRow's constructor must accept path_key, size, mtime_ms, header_json and ord in
     * that order.
     */
    public fun getHeaderCacheRows(rigKey: String): Query<HeaderCacheRow> =
            selectHeaderCacheRows(rigKey, ::HeaderCacheRow)

    /**
     * Returns one rig's measurements ordered by ord, then measurer, then entry_key, so rows with
     * equal ord still come back in a fixed order. Every column is read with !!, so a NULL in any
     * of them throws.
     */
    public fun <T : Any> selectMeasurementRows(rigKey: String, mapper: (
        measurer: String,
        entry_key: String,
        payload_json: String,
        ord: Long
    ) -> T): Query<T> = MeasurementRowsQuery(rigKey) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getLong(3)!!
        )
    }

    /**
     * MeasurementRow's constructor must take measurer, entry_key, payload_json and ord in that
     * order.
     */
    public fun getMeasurementRows(rigKey: String): Query<MeasurementRow> =
            selectMeasurementRows(rigKey, ::MeasurementRow)

    /**
     * Returns one rig's blink drafts sorted by ord and then by scope, project_key and rel_path.
     * date_obs_ms is the only nullable column. The rig_key used as the filter is not part of the
     * returned row.
     */
    public fun <T : Any> selectBlinkDraftRows(rigKey: String, mapper: (
        scope: String,
        project_key: String,
        rel_path: String,
        verdict: String,
        date_obs_ms: Long?,
        updated_utc: Long,
        ord: Long
    ) -> T): Query<T> = BlinkDraftRowsQuery(rigKey) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getLong(4),
            cursor.getLong(5)!!,
            cursor.getLong(6)!!
        )
    }

    /**
     * BlinkDraftRow must take seven parameters in SELECT order, with date_obs_ms nullable.
     */
    public fun getBlinkDraftRows(rigKey: String): Query<BlinkDraftRow> =
            selectBlinkDraftRows(rigKey, ::BlinkDraftRow)

    /**
     * Lists every job in remote_job, with no filter, ordered by ord and then job_id. Having no
     * parameters, it uses the library Query factory, which listens on remote_job.
     */
    public fun <T : Any> selectRemoteJobRows(mapper: (
        job_id: String,
        payload_json: String,
        updated_utc: Long,
        ord: Long
    ) -> T): Query<T> = Query(1950166877, arrayOf("remote_job"), driver, "LocalStore.sq", "remoteJobRows", "SELECT job_id, payload_json, updated_utc, ord FROM remote_job ORDER BY ord, job_id") { cursor ->
            mapper(
                cursor.getString(0)!!,
                cursor.getString(1)!!,
                cursor.getLong(2)!!,
                cursor.getLong(3)!!
            )
        }

    /**
     * RemoteJob2's constructor takes job_id, payload_json, updated_utc and ord in that order.
     */
    public fun getRemoteJobRows(): Query<RemoteJob2> =
            selectRemoteJobRows(::RemoteJob2)

    /**
     * Reads the 24 sub_header columns for one scope, ordered by ord and then date_obs_ms. Indexes
     * 0, 1, 21, 22 and 23 (scope, date_obs_ms, rejected, line_json and ord) are read with !!. The
     * rest are passed on as nullable: REAL columns through getDouble and integer columns through
     * getLong. A new column has to be added to the SELECT, this index list, insertSubHeader and
     * updateSubHeader together.
     */
    public fun <T : Any> selectSubHeaderRows(scope: String, mapper: (
        scope: String,
        date_obs_ms: Long,
        project_id: String?,
        target_id: String?,
        mosaic_id: String?,
        object_name: String?,
        date_avg_ms: Long?,
        filter: String?,
        exposure_sec: Double?,
        bin_x: Long?,
        bin_y: Long?,
        gain: Long?,
        ra_deg: Double?,
        dec_deg: Double?,
        site_lat_deg: Double?,
        site_long_deg: Double?,
        cent_alt_deg: Double?,
        airmass: Double?,
        mpsas: Double?,
        sky_brightness: Double?,
        pedestal: Double?,
        rejected: Long,
        line_json: String,
        ord: Long
    ) -> T): Query<T> = SubHeaderRowsQuery(scope) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getLong(6),
            cursor.getString(7),
            cursor.getDouble(8),
            cursor.getLong(9),
            cursor.getLong(10),
            cursor.getLong(11),
            cursor.getDouble(12),
            cursor.getDouble(13),
            cursor.getDouble(14),
            cursor.getDouble(15),
            cursor.getDouble(16),
            cursor.getDouble(17),
            cursor.getDouble(18),
            cursor.getDouble(19),
            cursor.getDouble(20),
            cursor.getLong(21)!!,
            cursor.getString(22)!!,
            cursor.getLong(23)!!
        )
    }

    /**
     * SubHeader's constructor must list its 24 parameters in exactly this column order.
     */
    public fun getSubHeaderRows(scope: String): Query<SubHeader> =
            selectSubHeaderRows(scope, ::SubHeader)

    /**
     * Uses the same column mapping as selectSubHeaderRows but filters on both scope and
     * date_obs_ms. These are the same two values that updateSubHeader and deleteSubHeader use as
     * their WHERE keys. No ORDER BY is applied.
     */
    public fun <T : Any> selectSubHeaderRow(
        scope: String,
        dateObsMs: Long,
        mapper: (
            scope: String,
            date_obs_ms: Long,
            project_id: String?,
            target_id: String?,
            mosaic_id: String?,
            object_name: String?,
            date_avg_ms: Long?,
            filter: String?,
            exposure_sec: Double?,
            bin_x: Long?,
            bin_y: Long?,
            gain: Long?,
            ra_deg: Double?,
            dec_deg: Double?,
            site_lat_deg: Double?,
            site_long_deg: Double?,
            cent_alt_deg: Double?,
            airmass: Double?,
            mpsas: Double?,
            sky_brightness: Double?,
            pedestal: Double?,
            rejected: Long,
            line_json: String,
            ord: Long
        ) -> T,
    ): Query<T> = SubHeaderRowQuery(scope, dateObsMs) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getLong(6),
            cursor.getString(7),
            cursor.getDouble(8),
            cursor.getLong(9),
            cursor.getLong(10),
            cursor.getLong(11),
            cursor.getDouble(12),
            cursor.getDouble(13),
            cursor.getDouble(14),
            cursor.getDouble(15),
            cursor.getDouble(16),
            cursor.getDouble(17),
            cursor.getDouble(18),
            cursor.getDouble(19),
            cursor.getDouble(20),
            cursor.getLong(21)!!,
            cursor.getString(22)!!,
            cursor.getLong(23)!!
        )
    }

    /**
     * Callers that expect at most one row for a scope and date pair can read this with a
     * one-or-null execution.
     */
    public fun getSubHeaderRow(scope: String, dateObsMs: Long): Query<SubHeader> =
            selectSubHeaderRow(scope, dateObsMs, ::SubHeader)

    /**
     * Reads the 20 sub_measured columns for one scope, ordered by ord and then date_obs_ms. scope,
     * date_obs_ms, line_json and ord (indexes 0, 1, 18 and 19) are read with !!; the measurement
     * values between them are nullable. star_count at index 13 is read through getLong, while the
     * statistics around it use getDouble.
     */
    public fun <T : Any> selectSubMeasuredRows(scope: String, mapper: (
        scope: String,
        date_obs_ms: Long,
        project_id: String?,
        target_id: String?,
        mosaic_id: String?,
        object_name: String?,
        measurer: String?,
        source: String?,
        measured_by: String?,
        pi_version: String?,
        noise: Double?,
        median: Double?,
        mad: Double?,
        star_count: Long?,
        snr: Double?,
        psf_snr: Double?,
        fwhm: Double?,
        eccentricity: Double?,
        line_json: String,
        ord: Long
    ) -> T): Query<T> = SubMeasuredRowsQuery(scope) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6),
            cursor.getString(7),
            cursor.getString(8),
            cursor.getString(9),
            cursor.getDouble(10),
            cursor.getDouble(11),
            cursor.getDouble(12),
            cursor.getLong(13),
            cursor.getDouble(14),
            cursor.getDouble(15),
            cursor.getDouble(16),
            cursor.getDouble(17),
            cursor.getString(18)!!,
            cursor.getLong(19)!!
        )
    }

    /**
     * SubMeasured's constructor must take its 20 parameters in this column order.
     */
    public fun getSubMeasuredRows(scope: String): Query<SubMeasured> =
            selectSubMeasuredRows(scope, ::SubMeasured)

    /**
     * Uses the same 20-column mapping filtered on scope and date_obs_ms, the pair that
     * updateSubMeasured and deleteSubMeasured match on. No ORDER BY is applied.
     */
    public fun <T : Any> selectSubMeasuredRow(
        scope: String,
        dateObsMs: Long,
        mapper: (
            scope: String,
            date_obs_ms: Long,
            project_id: String?,
            target_id: String?,
            mosaic_id: String?,
            object_name: String?,
            measurer: String?,
            source: String?,
            measured_by: String?,
            pi_version: String?,
            noise: Double?,
            median: Double?,
            mad: Double?,
            star_count: Long?,
            snr: Double?,
            psf_snr: Double?,
            fwhm: Double?,
            eccentricity: Double?,
            line_json: String,
            ord: Long
        ) -> T,
    ): Query<T> = SubMeasuredRowQuery(scope, dateObsMs) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6),
            cursor.getString(7),
            cursor.getString(8),
            cursor.getString(9),
            cursor.getDouble(10),
            cursor.getDouble(11),
            cursor.getDouble(12),
            cursor.getLong(13),
            cursor.getDouble(14),
            cursor.getDouble(15),
            cursor.getDouble(16),
            cursor.getDouble(17),
            cursor.getString(18)!!,
            cursor.getLong(19)!!
        )
    }

    /**
     * Suits a one-or-null read for a single scope and date pair.
     */
    public fun getSubMeasuredRow(scope: String, dateObsMs: Long): Query<SubMeasured> =
            selectSubMeasuredRow(scope, dateObsMs, ::SubMeasured)

    /**
     * INSERT OR IGNORE skips a row that would break a UNIQUE, PRIMARY KEY, NOT NULL or CHECK
     * constraint instead of raising an error. An existing row under a constrained key is therefore
     * left as it was, and the returned count is 0. notifyQueries still runs afterwards.
     */
    public fun insertStoreMeta(key: String, `value`: String): QueryResult<Long> =
            driver.execute(-1794804687, """
            |INSERT OR IGNORE INTO store_meta (key, value) VALUES (?, ?)
            """.trimMargin(), 2) {
            // Binder indexes start at 0 and advance once per placeholder, in SQL order. The 2
            // passed to execute must equal the number of placeholders.
            var _argIndex = 0
            bindString(_argIndex++, key)
            bindString(_argIndex++, value)
            }.also {
            // Uses the same identifier that was given to execute. Inside a transaction,
            // TransacterImpl records the store_meta notice once and sends it at the outermost
            // commit; outside a transaction, listeners on store_meta are told at once.
            notifyQueries(-1794804687) { emit ->
            emit("store_meta")
            }
            }

    /**
     * Uses the same ignore-on-conflict insert as insertStoreMeta. Registering a name that is
     * already stored under a unique constraint keeps the added_in value it first had.
     */
    public fun insertSchemaFeature(name: String, addedIn: String): QueryResult<Long> =
            driver.execute(1381981514, """
            |INSERT OR IGNORE INTO schema_feature (name, added_in) VALUES (?, ?)
            """.trimMargin(), 2) {
            var _argIndex = 0
            bindString(_argIndex++, name)
            bindString(_argIndex++, addedIn)
            }.also {
            notifyQueries(1381981514) { emit ->
            emit("schema_feature")
            }
            }

    /**
     * A plain INSERT with no conflict clause, so a constraint violation surfaces as an error from
     * the driver. A caller that means insert-or-update has to choose between this and
     * updateJsonMirror, for example by reading getMirror first. import_sha256 and rows_generation
     * are left to whatever the table supplies.
     */
    public fun insertJsonMirror(
        name: String,
        jsonSize: Long,
        jsonMtimeNs: Long,
        syncedUtc: Long,
        headerJson: String,
    ): QueryResult<Long> = driver.execute(1773203179, """
            |INSERT INTO json_mirror (name, json_size, json_mtime_ns, synced_utc, header_json) VALUES (?, ?, ?, ?, ?)
            """.trimMargin(), 5) {
            var _argIndex = 0
            bindString(_argIndex++, name)
            bindLong(_argIndex++, jsonSize)
            bindLong(_argIndex++, jsonMtimeNs)
            bindLong(_argIndex++, syncedUtc)
            bindString(_argIndex++, headerJson)
            }.also {
            notifyQueries(1773203179) { emit ->
            emit("json_mirror")
            }
            }

    /**
     * Parameters come in statement order: the four SET values, then the WHERE name, which is why
     * name is last. import_sha256 and rows_generation are not touched. A name with no row changes
     * nothing and returns a count of 0.
     */
    public fun updateJsonMirror(
        jsonSize: Long,
        jsonMtimeNs: Long,
        syncedUtc: Long,
        headerJson: String,
        name: String,
    ): QueryResult<Long> = driver.execute(78878971, """
            |UPDATE json_mirror SET json_size = ?, json_mtime_ns = ?, synced_utc = ?, header_json = ? WHERE name = ?
            """.trimMargin(), 5) {
            var _argIndex = 0
            bindLong(_argIndex++, jsonSize)
            bindLong(_argIndex++, jsonMtimeNs)
            bindLong(_argIndex++, syncedUtc)
            bindString(_argIndex++, headerJson)
            bindString(_argIndex++, name)
            }.also {
            notifyQueries(78878971) { emit ->
            emit("json_mirror")
            }
            }

    /**
     * Removes one mirror row by exact name. This statement touches json_mirror only;
     * deleteMirrorCacheEntries clears that mirror's entries in mirror_cache_entry.
     */
    public fun deleteJsonMirror(name: String): QueryResult<Long> =
            driver.execute(259077213, """
            |DELETE FROM json_mirror WHERE name = ?
            """.trimMargin(), 1) {
            var _argIndex = 0
            bindString(_argIndex++, name)
            }.also {
            notifyQueries(259077213) { emit ->
            emit("json_mirror")
            }
            }

    /**
     * The increment happens inside SQL, so the read and the add are one statement with no separate
     * read beforehand. A generation of 3 becomes 4, which getMirrorRecord then returns at index 5.
     * A name with no row changes nothing.
     */
    public fun bumpJsonMirrorGeneration(name: String): QueryResult<Long> =
            driver.execute(-1203192966, """
            |UPDATE json_mirror SET rows_generation = rows_generation + 1 WHERE name = ?
            """.trimMargin(), 1) {
            var _argIndex = 0
            bindString(_argIndex++, name)
            }.also {
            notifyQueries(-1203192966) { emit ->
            emit("json_mirror")
            }
            }

    /**
     * A variant of insertJsonMirror that also stores import_sha256. A null hash binds SQL NULL,
     * which selectMirrorRecord returns as null.
     */
    public fun insertJsonMirrorImport(
        name: String,
        jsonSize: Long,
        jsonMtimeNs: Long,
        syncedUtc: Long,
        headerJson: String,
        importSha256: String?,
    ): QueryResult<Long> = driver.execute(-1849021668, """
            |INSERT INTO json_mirror (name, json_size, json_mtime_ns, synced_utc, header_json, import_sha256) VALUES (?, ?, ?, ?, ?, ?)
            """.trimMargin(), 6) {
            var _argIndex = 0
            bindString(_argIndex++, name)
            bindLong(_argIndex++, jsonSize)
            bindLong(_argIndex++, jsonMtimeNs)
            bindLong(_argIndex++, syncedUtc)
            bindString(_argIndex++, headerJson)
            bindString(_argIndex++, importSha256)
            }.also {
            notifyQueries(-1849021668) { emit ->
            emit("json_mirror")
            }
            }

    /**
     * Like updateJsonMirror, but it also overwrites import_sha256, so passing null clears a stored
     * hash. name is again the last parameter, bound for the WHERE clause.
     */
    public fun updateJsonMirrorImport(
        jsonSize: Long,
        jsonMtimeNs: Long,
        syncedUtc: Long,
        headerJson: String,
        importSha256: String?,
        name: String,
    ): QueryResult<Long> = driver.execute(-1543827863, """
            |UPDATE json_mirror SET json_size = ?, json_mtime_ns = ?, synced_utc = ?, header_json = ?, import_sha256 = ? WHERE name = ?
            """.trimMargin(), 6) {
            var _argIndex = 0
            bindLong(_argIndex++, jsonSize)
            bindLong(_argIndex++, jsonMtimeNs)
            bindLong(_argIndex++, syncedUtc)
            bindString(_argIndex++, headerJson)
            bindString(_argIndex++, importSha256)
            bindString(_argIndex++, name)
            }.also {
            notifyQueries(-1543827863) { emit ->
            emit("json_mirror")
            }
            }

    /**
     * Rewrites only header_json and leaves sizes, times, hash and generation alone. The SQL is a
     * single-line literal, so it needs no trimMargin.
     */
    public fun updateJsonMirrorHeader(headerJson: String, name: String): QueryResult<Long> =
            driver.execute(-2080931992, """UPDATE json_mirror SET header_json = ? WHERE name = ?""", 2) {
            var _argIndex = 0
            bindString(_argIndex++, headerJson)
            bindString(_argIndex++, name)
            }.also {
            notifyQueries(-2080931992) { emit ->
            emit("json_mirror")
            }
            }

    /**
     * Deletes every mirror whose name starts with prefix, using the same literal instr test as
     * selectMirrorsWithPrefix. The rows listed there for a prefix are exactly the ones this
     * removes.
     */
    public fun deleteJsonMirrorsWithPrefix(prefix: String): QueryResult<Long> =
            driver.execute(1197255502, """DELETE FROM json_mirror WHERE instr(name, ?) = 1""", 1) {
            var _argIndex = 0
            bindString(_argIndex++, prefix)
            }.also {
            notifyQueries(1197255502) { emit ->
            emit("json_mirror")
            }
            }

    /**
     * Stores one cache entry for a mirror under a namespace and key. A null expiresUtc makes
     * bindLong bind SQL NULL. There is no conflict clause, so any constraint violation comes back
     * as a driver error rather than being skipped.
     */
    public fun insertMirrorCacheEntry(
        mirrorName: String,
        namespace: String,
        key: String,
        valueJson: String,
        fetchedUtc: Long,
        expiresUtc: Long?,
        ord: Long,
    ): QueryResult<Long> = driver.execute(-789522628, """
            |INSERT INTO mirror_cache_entry (mirror_name, namespace, key, value_json, fetched_utc, expires_utc, ord) VALUES (?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(), 7) {
            var _argIndex = 0
            bindString(_argIndex++, mirrorName)
            bindString(_argIndex++, namespace)
            bindString(_argIndex++, key)
            bindString(_argIndex++, valueJson)
            bindLong(_argIndex++, fetchedUtc)
            bindLong(_argIndex++, expiresUtc)
            bindLong(_argIndex++, ord)
            }.also {
            notifyQueries(-789522628) { emit ->
            emit("mirror_cache_entry")
            }
            }

    /**
     * Matches on mirror_name and key only, not on namespace, so this statement cannot change the
     * namespace set at insert. The four SET values come first, then the two keys.
     */
    public fun updateMirrorCacheEntry(
        valueJson: String,
        fetchedUtc: Long,
        expiresUtc: Long?,
        ord: Long,
        mirrorName: String,
        key: String,
    ): QueryResult<Long> = driver.execute(2003827020, """
            |UPDATE mirror_cache_entry SET value_json = ?, fetched_utc = ?, expires_utc = ?, ord = ? WHERE mirror_name = ? AND key = ?
            """.trimMargin(), 6) {
            var _argIndex = 0
            bindString(_argIndex++, valueJson)
            bindLong(_argIndex++, fetchedUtc)
            bindLong(_argIndex++, expiresUtc)
            bindLong(_argIndex++, ord)
            bindString(_argIndex++, mirrorName)
            bindString(_argIndex++, key)
            }.also {
            notifyQueries(2003827020) { emit ->
            emit("mirror_cache_entry")
            }
            }

    /**
     * Removes one entry by mirror and key. A second call for the same pair finds nothing and
     * returns 0.
     */
    public fun deleteMirrorCacheEntry(mirrorName: String, key: String): QueryResult<Long> =
            driver.execute(1766658990, """DELETE FROM mirror_cache_entry WHERE mirror_name = ? AND key = ?""",
                    2) {
            var _argIndex = 0
            bindString(_argIndex++, mirrorName)
            bindString(_argIndex++, key)
            }.also {
            notifyQueries(1766658990) { emit ->
            emit("mirror_cache_entry")
            }
            }

    /**
     * Clears every entry of one mirror, whatever its namespace.
     */
    public fun deleteMirrorCacheEntries(mirrorName: String): QueryResult<Long> =
            driver.execute(-843790333, """DELETE FROM mirror_cache_entry WHERE mirror_name = ?""", 1) {
            var _argIndex = 0
            bindString(_argIndex++, mirrorName)
            }.also {
            notifyQueries(-843790333) { emit ->
            emit("mirror_cache_entry")
            }
            }

    /**
     * Matches the namespace column, not mirror_name, with the literal test instr(namespace, ?) =
     * 1, so one call can remove entries from several mirrors. For the prefix "tiles:", the
     * namespace "tiles:2" matches and "old:tiles:" does not.
     */
    public fun deleteMirrorCacheEntriesWithPrefix(namespace: String): QueryResult<Long> =
            driver.execute(1237791956, """DELETE FROM mirror_cache_entry WHERE instr(namespace, ?) = 1""",
                    1) {
            var _argIndex = 0
            bindString(_argIndex++, namespace)
            }.also {
            notifyQueries(1237791956) { emit ->
            emit("mirror_cache_entry")
            }
            }

    /**
     * Adds a header cache row keyed by rig_key and path_key, storing size and mtime_ms next to
     * header_json. ord sets the row's place in getHeaderCacheRows.
     */
    public fun insertHeaderCache(
        rigKey: String,
        pathKey: String,
        size: Long,
        mtimeMs: Long,
        headerJson: String,
        ord: Long,
    ): QueryResult<Long> = driver.execute(137055185, """
            |INSERT INTO header_cache (rig_key, path_key, size, mtime_ms, header_json, ord) VALUES (?, ?, ?, ?, ?, ?)
            """.trimMargin(), 6) {
            var _argIndex = 0
            bindString(_argIndex++, rigKey)
            bindString(_argIndex++, pathKey)
            bindLong(_argIndex++, size)
            bindLong(_argIndex++, mtimeMs)
            bindString(_argIndex++, headerJson)
            bindLong(_argIndex++, ord)
            }.also {
            notifyQueries(137055185) { emit ->
            emit("header_cache")
            }
            }

    /**
     * Replaces size, mtime_ms, header_json and ord for one rig and path pair. rig_key and path_key
     * are bound last because they fill the WHERE clause.
     */
    public fun updateHeaderCache(
        size: Long,
        mtimeMs: Long,
        headerJson: String,
        ord: Long,
        rigKey: String,
        pathKey: String,
    ): QueryResult<Long> = driver.execute(925558241, """
            |UPDATE header_cache SET size = ?, mtime_ms = ?, header_json = ?, ord = ? WHERE rig_key = ? AND path_key = ?
            """.trimMargin(), 6) {
            var _argIndex = 0
            bindLong(_argIndex++, size)
            bindLong(_argIndex++, mtimeMs)
            bindString(_argIndex++, headerJson)
            bindLong(_argIndex++, ord)
            bindString(_argIndex++, rigKey)
            bindString(_argIndex++, pathKey)
            }.also {
            notifyQueries(925558241) { emit ->
            emit("header_cache")
            }
            }

    /**
     * Drops the cache row for one path of one rig; other paths of the same rig stay.
     */
    public fun deleteHeaderCacheEntry(rigKey: String, pathKey: String): QueryResult<Long> =
            driver.execute(1716518723, """DELETE FROM header_cache WHERE rig_key = ? AND path_key = ?""", 2) {
            var _argIndex = 0
            bindString(_argIndex++, rigKey)
            bindString(_argIndex++, pathKey)
            }.also {
            notifyQueries(1716518723) { emit ->
            emit("header_cache")
            }
            }

    /**
     * Empties the header cache of one rig; rows under other rig keys stay.
     */
    public fun deleteHeaderCacheRig(rigKey: String): QueryResult<Long> =
            driver.execute(1716518521, """DELETE FROM header_cache WHERE rig_key = ?""", 1) {
            var _argIndex = 0
            bindString(_argIndex++, rigKey)
            }.also {
            notifyQueries(1716518521) { emit ->
            emit("header_cache")
            }
            }

    /**
     * Adds one measurement keyed by rig_key, measurer and entry_key, the same three values that
     * updateMeasurement and deleteMeasurement match on.
     */
    public fun insertMeasurement(
        rigKey: String,
        measurer: String,
        entryKey: String,
        payloadJson: String,
        ord: Long,
    ): QueryResult<Long> = driver.execute(-1175088214, """
            |INSERT INTO measurement (rig_key, measurer, entry_key, payload_json, ord) VALUES (?, ?, ?, ?, ?)
            """.trimMargin(), 5) {
            var _argIndex = 0
            bindString(_argIndex++, rigKey)
            bindString(_argIndex++, measurer)
            bindString(_argIndex++, entryKey)
            bindString(_argIndex++, payloadJson)
            bindLong(_argIndex++, ord)
            }.also {
            notifyQueries(-1175088214) { emit ->
            emit("measurement")
            }
            }

    /**
     * Sets payload_json and ord for one rig, measurer and entry. All three keys must match for a
     * row to change; otherwise the count is 0.
     */
    public fun updateMeasurement(
        payloadJson: String,
        ord: Long,
        rigKey: String,
        measurer: String,
        entryKey: String,
    ): QueryResult<Long> = driver.execute(-386585158, """
            |UPDATE measurement SET payload_json = ?, ord = ? WHERE rig_key = ? AND measurer = ? AND entry_key = ?
            """.trimMargin(), 5) {
            var _argIndex = 0
            bindString(_argIndex++, payloadJson)
            bindLong(_argIndex++, ord)
            bindString(_argIndex++, rigKey)
            bindString(_argIndex++, measurer)
            bindString(_argIndex++, entryKey)
            }.also {
            notifyQueries(-386585158) { emit ->
            emit("measurement")
            }
            }

    /**
     * Deletes one measurement. All three keys must match, so a wrong measurer leaves the row in
     * place and returns 0.
     */
    public fun deleteMeasurement(
        rigKey: String,
        measurer: String,
        entryKey: String,
    ): QueryResult<Long> = driver.execute(404375324, """
            |DELETE FROM measurement WHERE rig_key = ? AND measurer = ? AND entry_key = ?
            """.trimMargin(), 3) {
            var _argIndex = 0
            bindString(_argIndex++, rigKey)
            bindString(_argIndex++, measurer)
            bindString(_argIndex++, entryKey)
            }.also {
            notifyQueries(404375324) { emit ->
            emit("measurement")
            }
            }

    /**
     * Removes every measurement of one rig, whatever its measurer or entry.
     */
    public fun deleteMeasurementsForRig(rigKey: String): QueryResult<Long> =
            driver.execute(404375122, """
            |DELETE FROM measurement WHERE rig_key = ?
            """.trimMargin(), 1) {
            var _argIndex = 0
            bindString(_argIndex++, rigKey)
            }.also {
            notifyQueries(404375122) { emit ->
            emit("measurement")
            }
            }

    /**
     * Adds a blink draft keyed by rig_key, scope, project_key and rel_path. A null dateObsMs binds
     * SQL NULL, which getBlinkDraftRows returns as null. There are eight placeholders and eight
     * binds, in column order.
     */
    public fun insertBlinkDraft(
        rigKey: String,
        scope: String,
        projectKey: String,
        relPath: String,
        verdict: String,
        dateObsMs: Long?,
        updatedUtc: Long,
        ord: Long,
    ): QueryResult<Long> = driver.execute(207037257, """
            |INSERT INTO blink_draft (rig_key, scope, project_key, rel_path, verdict, date_obs_ms, updated_utc, ord) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(), 8) {
            var _argIndex = 0
            bindString(_argIndex++, rigKey)
            bindString(_argIndex++, scope)
            bindString(_argIndex++, projectKey)
            bindString(_argIndex++, relPath)
            bindString(_argIndex++, verdict)
            bindLong(_argIndex++, dateObsMs)
            bindLong(_argIndex++, updatedUtc)
            bindLong(_argIndex++, ord)
            }.also {
            notifyQueries(207037257) { emit ->
            emit("blink_draft")
            }
            }

    /**
     * Updates verdict, date_obs_ms, updated_utc and ord for the four-part key bound at the end.
     * Passing null for dateObsMs clears a stored date.
     */
    public fun updateBlinkDraft(
        verdict: String,
        dateObsMs: Long?,
        updatedUtc: Long,
        ord: Long,
        rigKey: String,
        scope: String,
        projectKey: String,
        relPath: String,
    ): QueryResult<Long> = driver.execute(1895040825, """
            |UPDATE blink_draft SET verdict = ?, date_obs_ms = ?, updated_utc = ?, ord = ? WHERE rig_key = ? AND scope = ? AND project_key = ? AND rel_path = ?
            """.trimMargin(), 8) {
            var _argIndex = 0
            bindString(_argIndex++, verdict)
            bindLong(_argIndex++, dateObsMs)
            bindLong(_argIndex++, updatedUtc)
            bindLong(_argIndex++, ord)
            bindString(_argIndex++, rigKey)
            bindString(_argIndex++, scope)
            bindString(_argIndex++, projectKey)
            bindString(_argIndex++, relPath)
            }.also {
            notifyQueries(1895040825) { emit ->
            emit("blink_draft")
            }
            }

    /**
     * Removes one draft only when all four key parts match.
     */
    public fun deleteBlinkDraft(
        rigKey: String,
        scope: String,
        projectKey: String,
        relPath: String,
    ): QueryResult<Long> = driver.execute(1643461015, """
            |DELETE FROM blink_draft WHERE rig_key = ? AND scope = ? AND project_key = ? AND rel_path = ?
            """.trimMargin(), 4) {
            var _argIndex = 0
            bindString(_argIndex++, rigKey)
            bindString(_argIndex++, scope)
            bindString(_argIndex++, projectKey)
            bindString(_argIndex++, relPath)
            }.also {
            notifyQueries(1643461015) { emit ->
            emit("blink_draft")
            }
            }

    /**
     * Removes all drafts of one rig, across every scope and project.
     */
    public fun deleteBlinkDraftsForRig(rigKey: String): QueryResult<Long> =
            driver.execute(1643460813, """
            |DELETE FROM blink_draft WHERE rig_key = ?
            """.trimMargin(), 1) {
            var _argIndex = 0
            bindString(_argIndex++, rigKey)
            }.also {
            notifyQueries(1643460813) { emit ->
            emit("blink_draft")
            }
            }

    /**
     * Adds one remote job. getRemoteJobRows lists jobs from the whole table, with no rig or scope
     * filter.
     */
    public fun insertRemoteJob(
        jobId: String,
        payloadJson: String,
        updatedUtc: Long,
        ord: Long,
    ): QueryResult<Long> = driver.execute(755841775, """
            |INSERT INTO remote_job (job_id, payload_json, updated_utc, ord) VALUES (?, ?, ?, ?)
            """.trimMargin(), 4) {
            var _argIndex = 0
            bindString(_argIndex++, jobId)
            bindString(_argIndex++, payloadJson)
            bindLong(_argIndex++, updatedUtc)
            bindLong(_argIndex++, ord)
            }.also {
            notifyQueries(755841775) { emit ->
            emit("remote_job")
            }
            }

    /**
     * Replaces the payload, time and ord of the job with this job_id. jobId is bound last, for the
     * WHERE clause.
     */
    public fun updateRemoteJob(
        payloadJson: String,
        updatedUtc: Long,
        ord: Long,
        jobId: String,
    ): QueryResult<Long> = driver.execute(810293503, """
            |UPDATE remote_job SET payload_json = ?, updated_utc = ?, ord = ? WHERE job_id = ?
            """.trimMargin(), 4) {
            var _argIndex = 0
            bindString(_argIndex++, payloadJson)
            bindLong(_argIndex++, updatedUtc)
            bindLong(_argIndex++, ord)
            bindString(_argIndex++, jobId)
            }.also {
            notifyQueries(810293503) { emit ->
            emit("remote_job")
            }
            }

    /**
     * Deletes the job with this job_id; an unknown id changes nothing.
     */
    public fun deleteRemoteJob(jobId: String): QueryResult<Long> = driver.execute(525083361, """
            |DELETE FROM remote_job WHERE job_id = ?
            """.trimMargin(), 1) {
            var _argIndex = 0
            bindString(_argIndex++, jobId)
            }.also {
            notifyQueries(525083361) { emit ->
            emit("remote_job")
            }
            }

    /**
     * Deletes every remote job. With no placeholders it passes 0 parameters and no binder, but it
     * still notifies remote_job so that getRemoteJobRows listeners learn of the change.
     */
    public fun clearRemoteJobs(): QueryResult<Long> = driver.execute(623255519, """DELETE FROM remote_job""",
            0).also {
            notifyQueries(623255519) { emit ->
            emit("remote_job")
            }
            }

    /**
     * Writes all 24 sub_header columns. The column list, the placeholders, the count 24 and the
     * binds below must stay in the same order. Nullable header values bind SQL NULL when null,
     * while rejected, lineJson and ord are required.
     */
    public fun insertSubHeader(
        scope: String,
        dateObsMs: Long,
        projectId: String?,
        targetId: String?,
        mosaicId: String?,
        objectName: String?,
        dateAvgMs: Long?,
        filter: String?,
        exposureSec: Double?,
        binX: Long?,
        binY: Long?,
        gain: Long?,
        raDeg: Double?,
        decDeg: Double?,
        siteLatDeg: Double?,
        siteLongDeg: Double?,
        centAltDeg: Double?,
        airmass: Double?,
        mpsas: Double?,
        skyBrightness: Double?,
        pedestal: Double?,
        rejected: Long,
        lineJson: String,
        ord: Long,
    ): QueryResult<Long> = driver.execute(644971073, """
            |INSERT INTO sub_header (scope, date_obs_ms, project_id, target_id, mosaic_id, object_name, date_avg_ms, filter, exposure_sec,
            |  bin_x, bin_y, gain, ra_deg, dec_deg, site_lat_deg, site_long_deg, cent_alt_deg, airmass, mpsas, sky_brightness, pedestal,
            |  rejected, line_json, ord)
            |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(), 24) {
            // Binds in column-list order, with scope and dateObsMs first, whereas updateSubHeader
            // binds them last.
            var _argIndex = 0
            bindString(_argIndex++, scope)
            bindLong(_argIndex++, dateObsMs)
            bindString(_argIndex++, projectId)
            bindString(_argIndex++, targetId)
            bindString(_argIndex++, mosaicId)
            bindString(_argIndex++, objectName)
            bindLong(_argIndex++, dateAvgMs)
            bindString(_argIndex++, filter)
            bindDouble(_argIndex++, exposureSec)
            bindLong(_argIndex++, binX)
            bindLong(_argIndex++, binY)
            bindLong(_argIndex++, gain)
            bindDouble(_argIndex++, raDeg)
            bindDouble(_argIndex++, decDeg)
            bindDouble(_argIndex++, siteLatDeg)
            bindDouble(_argIndex++, siteLongDeg)
            bindDouble(_argIndex++, centAltDeg)
            bindDouble(_argIndex++, airmass)
            bindDouble(_argIndex++, mpsas)
            bindDouble(_argIndex++, skyBrightness)
            bindDouble(_argIndex++, pedestal)
            bindLong(_argIndex++, rejected)
            bindString(_argIndex++, lineJson)
            bindLong(_argIndex++, ord)
            }.also {
            notifyQueries(644971073) { emit ->
            emit("sub_header")
            }
            }

    /**
     * Overwrites the 22 non-key columns of one sub_header row. scope and dateObsMs are the last
     * two parameters because they fill the WHERE clause, so the count is 24: 22 SET values plus 2
     * keys.
     */
    public fun updateSubHeader(
        projectId: String?,
        targetId: String?,
        mosaicId: String?,
        objectName: String?,
        dateAvgMs: Long?,
        filter: String?,
        exposureSec: Double?,
        binX: Long?,
        binY: Long?,
        gain: Long?,
        raDeg: Double?,
        decDeg: Double?,
        siteLatDeg: Double?,
        siteLongDeg: Double?,
        centAltDeg: Double?,
        airmass: Double?,
        mpsas: Double?,
        skyBrightness: Double?,
        pedestal: Double?,
        rejected: Long,
        lineJson: String,
        ord: Long,
        scope: String,
        dateObsMs: Long,
    ): QueryResult<Long> = driver.execute(-511846863, """
            |UPDATE sub_header SET project_id = ?, target_id = ?, mosaic_id = ?, object_name = ?, date_avg_ms = ?, filter = ?, exposure_sec = ?,
            |  bin_x = ?, bin_y = ?, gain = ?, ra_deg = ?, dec_deg = ?, site_lat_deg = ?, site_long_deg = ?, cent_alt_deg = ?, airmass = ?,
            |  mpsas = ?, sky_brightness = ?, pedestal = ?, rejected = ?, line_json = ?, ord = ?
            |WHERE scope = ? AND date_obs_ms = ?
            """.trimMargin(), 24) {
            var _argIndex = 0
            bindString(_argIndex++, projectId)
            bindString(_argIndex++, targetId)
            bindString(_argIndex++, mosaicId)
            bindString(_argIndex++, objectName)
            bindLong(_argIndex++, dateAvgMs)
            bindString(_argIndex++, filter)
            bindDouble(_argIndex++, exposureSec)
            bindLong(_argIndex++, binX)
            bindLong(_argIndex++, binY)
            bindLong(_argIndex++, gain)
            bindDouble(_argIndex++, raDeg)
            bindDouble(_argIndex++, decDeg)
            bindDouble(_argIndex++, siteLatDeg)
            bindDouble(_argIndex++, siteLongDeg)
            bindDouble(_argIndex++, centAltDeg)
            bindDouble(_argIndex++, airmass)
            bindDouble(_argIndex++, mpsas)
            bindDouble(_argIndex++, skyBrightness)
            bindDouble(_argIndex++, pedestal)
            bindLong(_argIndex++, rejected)
            bindString(_argIndex++, lineJson)
            bindLong(_argIndex++, ord)
            bindString(_argIndex++, scope)
            bindLong(_argIndex++, dateObsMs)
            }.also {
            notifyQueries(-511846863) { emit ->
            emit("sub_header")
            }
            }

    /**
     * Deletes the single sub_header row for this scope and date, the pair used by getSubHeaderRow.
     */
    public fun deleteSubHeader(scope: String, dateObsMs: Long): QueryResult<Long> =
            driver.execute(-935139441, """
            |DELETE FROM sub_header WHERE scope = ? AND date_obs_ms = ?
            """.trimMargin(), 2) {
            var _argIndex = 0
            bindString(_argIndex++, scope)
            bindLong(_argIndex++, dateObsMs)
            }.also {
            notifyQueries(-935139441) { emit ->
            emit("sub_header")
            }
            }

    /**
     * Deletes every sub_header row in one scope. sub_measured rows for that scope are removed
     * separately by deleteSubMeasuredsForScope.
     */
    public fun deleteSubHeadersForScope(scope: String): QueryResult<Long> =
            driver.execute(960153605, """
            |DELETE FROM sub_header WHERE scope = ?
            """.trimMargin(), 1) {
            var _argIndex = 0
            bindString(_argIndex++, scope)
            }.also {
            notifyQueries(960153605) { emit ->
            emit("sub_header")
            }
            }

    /**
     * Writes all 20 sub_measured columns in column order; measurement values may be null and then
     * bind SQL NULL. starCount binds through bindLong while the statistics around it bind as
     * doubles, matching how selectSubMeasuredRows reads them back.
     */
    public fun insertSubMeasured(
        scope: String,
        dateObsMs: Long,
        projectId: String?,
        targetId: String?,
        mosaicId: String?,
        objectName: String?,
        measurer: String?,
        source: String?,
        measuredBy: String?,
        piVersion: String?,
        noise: Double?,
        median: Double?,
        mad: Double?,
        starCount: Long?,
        snr: Double?,
        psfSnr: Double?,
        fwhm: Double?,
        eccentricity: Double?,
        lineJson: String,
        ord: Long,
    ): QueryResult<Long> = driver.execute(1480360314, """
            |INSERT INTO sub_measured (scope, date_obs_ms, project_id, target_id, mosaic_id, object_name, measurer, source, measured_by,
            |  pi_version, noise, median, mad, star_count, snr, psf_snr, fwhm, eccentricity, line_json, ord)
            |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(), 20) {
            var _argIndex = 0
            bindString(_argIndex++, scope)
            bindLong(_argIndex++, dateObsMs)
            bindString(_argIndex++, projectId)
            bindString(_argIndex++, targetId)
            bindString(_argIndex++, mosaicId)
            bindString(_argIndex++, objectName)
            bindString(_argIndex++, measurer)
            bindString(_argIndex++, source)
            bindString(_argIndex++, measuredBy)
            bindString(_argIndex++, piVersion)
            bindDouble(_argIndex++, noise)
            bindDouble(_argIndex++, median)
            bindDouble(_argIndex++, mad)
            bindLong(_argIndex++, starCount)
            bindDouble(_argIndex++, snr)
            bindDouble(_argIndex++, psfSnr)
            bindDouble(_argIndex++, fwhm)
            bindDouble(_argIndex++, eccentricity)
            bindString(_argIndex++, lineJson)
            bindLong(_argIndex++, ord)
            }.also {
            notifyQueries(1480360314) { emit ->
            emit("sub_measured")
            }
            }

    /**
     * Replaces the 18 non-key sub_measured columns for one scope and date_obs_ms. The count 20 is
     * those 18 values plus the 2 WHERE keys bound at the end.
     */
    public fun updateSubMeasured(
        projectId: String?,
        targetId: String?,
        mosaicId: String?,
        objectName: String?,
        measurer: String?,
        source: String?,
        measuredBy: String?,
        piVersion: String?,
        noise: Double?,
        median: Double?,
        mad: Double?,
        starCount: Long?,
        snr: Double?,
        psfSnr: Double?,
        fwhm: Double?,
        eccentricity: Double?,
        lineJson: String,
        ord: Long,
        scope: String,
        dateObsMs: Long,
    ): QueryResult<Long> = driver.execute(-2120113814, """
            |UPDATE sub_measured SET project_id = ?, target_id = ?, mosaic_id = ?, object_name = ?, measurer = ?, source = ?, measured_by = ?,
            |  pi_version = ?, noise = ?, median = ?, mad = ?, star_count = ?, snr = ?, psf_snr = ?, fwhm = ?, eccentricity = ?, line_json = ?,
            |  ord = ?
            |WHERE scope = ? AND date_obs_ms = ?
            """.trimMargin(), 20) {
            var _argIndex = 0
            bindString(_argIndex++, projectId)
            bindString(_argIndex++, targetId)
            bindString(_argIndex++, mosaicId)
            bindString(_argIndex++, objectName)
            bindString(_argIndex++, measurer)
            bindString(_argIndex++, source)
            bindString(_argIndex++, measuredBy)
            bindString(_argIndex++, piVersion)
            bindDouble(_argIndex++, noise)
            bindDouble(_argIndex++, median)
            bindDouble(_argIndex++, mad)
            bindLong(_argIndex++, starCount)
            bindDouble(_argIndex++, snr)
            bindDouble(_argIndex++, psfSnr)
            bindDouble(_argIndex++, fwhm)
            bindDouble(_argIndex++, eccentricity)
            bindString(_argIndex++, lineJson)
            bindLong(_argIndex++, ord)
            bindString(_argIndex++, scope)
            bindLong(_argIndex++, dateObsMs)
            }.also {
            notifyQueries(-2120113814) { emit ->
            emit("sub_measured")
            }
            }

    /**
     * Deletes one sub_measured row by scope and date.
     */
    public fun deleteSubMeasured(scope: String, dateObsMs: Long): QueryResult<Long> =
            driver.execute(-882388152, """
            |DELETE FROM sub_measured WHERE scope = ? AND date_obs_ms = ?
            """.trimMargin(), 2) {
            var _argIndex = 0
            bindString(_argIndex++, scope)
            bindLong(_argIndex++, dateObsMs)
            }.also {
            notifyQueries(-882388152) { emit ->
            emit("sub_measured")
            }
            }

    /**
     * Deletes every sub_measured row in one scope.
     */
    public fun deleteSubMeasuredsForScope(scope: String): QueryResult<Long> =
            driver.execute(-887011348, """
            |DELETE FROM sub_measured WHERE scope = ?
            """.trimMargin(), 1) {
            var _argIndex = 0
            bindString(_argIndex++, scope)
            }.also {
            notifyQueries(-887011348) { emit ->
            emit("sub_measured")
            }
            }

    /**
     * Runs a parameterised read over one json_mirror row; as an inner class it uses the outer
     * driver. Listeners attach to the table name json_mirror, the same string every json_mirror
     * write emits. Any write to that table therefore notifies them, not only writes to this name.
     */
    private inner class MirrorQuery<out T : Any>(
        public val name: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("json_mirror", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("json_mirror", listener = listener)
        }

        /**
         * Runs the SELECT each time the query executes, binding the captured name. The mapper
         * passed in here comes from the Query base class, which drives the cursor and applies the
         * row mapper given to the constructor.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-1892910830, """
        |SELECT json_size, json_mtime_ns, synced_utc, header_json FROM json_mirror WHERE name = ?""".trimMargin(),
                mapper, 1) {
                  var _argIndex = 0
                  bindString(_argIndex++, name)
                }

        /**
         * Names the query by file and label when it is printed.
         */
        override fun toString(): String = "LocalStore.sq:mirror"
    }

    /**
     * Listens on json_mirror like MirrorQuery, so bumpJsonMirrorGeneration notifies it along with
     * every other json_mirror write.
     */
    private inner class MirrorRecordQuery<out T : Any>(
        public val name: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("json_mirror", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("json_mirror", listener = listener)
        }

        /**
         * Selects the six columns in the order that selectMirrorRecord reads by index, 0 through
         * 5.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-1710670845, """
        |SELECT json_size, json_mtime_ns, synced_utc, header_json, import_sha256, rows_generation FROM json_mirror WHERE name = ?""".trimMargin(), mapper, 1) {
                  var _argIndex = 0
                  bindString(_argIndex++, name)
                }

        override fun toString(): String = "LocalStore.sq:mirrorRecord"
    }

    /**
     * Watches json_mirror as a whole, so both a new mirror under the prefix and a
     * deleteJsonMirrorsWithPrefix call reach its listeners.
     */
    private inner class MirrorsWithPrefixQuery<out T : Any>(
        public val prefix: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("json_mirror", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("json_mirror", listener = listener)
        }

        /**
         * The single-line SQL needs no trimMargin, and prefix is the only bound value.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-716647559, """SELECT name, header_json FROM json_mirror WHERE instr(name, ?) = 1""",
                mapper, 1) {
                  var _argIndex = 0
                  bindString(_argIndex++, prefix)
                }

        override fun toString(): String = "LocalStore.sq:mirrorsWithPrefix"
    }

    /**
     * Listens on mirror_cache_entry, so a write for any mirror, or a namespace prefix delete,
     * notifies the listeners of every CacheEntriesQuery.
     */
    private inner class CacheEntriesQuery<out T : Any>(
        public val mirrorName: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("mirror_cache_entry", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("mirror_cache_entry", listener = listener)
        }

        /**
         * Selects five columns and leaves out mirror_name and namespace. ORDER BY ord, key gives a
         * fixed order even when ord values repeat.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(1616304577, """
        |SELECT key, value_json, fetched_utc, expires_utc, ord FROM mirror_cache_entry WHERE mirror_name = ? ORDER BY ord, key""".trimMargin(), mapper, 1) {
                  var _argIndex = 0
                  bindString(_argIndex++, mirrorName)
                }

        override fun toString(): String = "LocalStore.sq:cacheEntries"
    }

    /**
     * Listens on header_cache, so writes for any rig reach this query's listeners.
     */
    private inner class HeaderCacheRowsQuery<out T : Any>(
        public val rigKey: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("header_cache", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("header_cache", listener = listener)
        }

        /**
         * Binds the rig key once. The path_key tie-breaker keeps rows with equal ord in a stable
         * order.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-1605492613, """
        |SELECT path_key, size, mtime_ms, header_json, ord FROM header_cache WHERE rig_key = ? ORDER BY ord, path_key""".trimMargin(), mapper, 1) {
                  var _argIndex = 0
                  bindString(_argIndex++, rigKey)
                }

        override fun toString(): String = "LocalStore.sq:headerCacheRows"
    }

    /**
     * Listens on the measurement table, so any rig's writes notify it.
     */
    private inner class MeasurementRowsQuery<out T : Any>(
        public val rigKey: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("measurement", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("measurement", listener = listener)
        }

        /**
         * The three sort keys give a fixed order even for rows that share ord and measurer.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(667734978, """
        |SELECT measurer, entry_key, payload_json, ord FROM measurement WHERE rig_key = ? ORDER BY ord, measurer, entry_key""".trimMargin(), mapper, 1) {
                  var _argIndex = 0
                  bindString(_argIndex++, rigKey)
                }

        override fun toString(): String = "LocalStore.sq:measurementRows"
    }

    /**
     * Listens on blink_draft, so draft writes for any rig reach it.
     */
    private inner class BlinkDraftRowsQuery<out T : Any>(
        public val rigKey: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("blink_draft", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("blink_draft", listener = listener)
        }

        /**
         * This SQL spans two margin lines, and trimMargin joins them into one statement with a
         * line break before ORDER BY.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(1934342513, """
        |SELECT scope, project_key, rel_path, verdict, date_obs_ms, updated_utc, ord FROM blink_draft WHERE rig_key = ?
        |ORDER BY ord, scope, project_key, rel_path""".trimMargin(), mapper, 1) {
                  var _argIndex = 0
                  bindString(_argIndex++, rigKey)
                }

        override fun toString(): String = "LocalStore.sq:blinkDraftRows"
    }

    /**
     * Listens on sub_header, so writes in any scope notify it.
     */
    private inner class SubHeaderRowsQuery<out T : Any>(
        public val scope: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("sub_header", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("sub_header", listener = listener)
        }

        /**
         * Columns are qualified with the table name, and their order fixes the indexes 0 to 23
         * read in selectSubHeaderRows.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(1082291123, """
        |SELECT sub_header.scope, sub_header.date_obs_ms, sub_header.project_id, sub_header.target_id, sub_header.mosaic_id, sub_header.object_name, sub_header.date_avg_ms, sub_header.filter, sub_header.exposure_sec, sub_header.bin_x, sub_header.bin_y, sub_header.gain, sub_header.ra_deg, sub_header.dec_deg, sub_header.site_lat_deg, sub_header.site_long_deg, sub_header.cent_alt_deg, sub_header.airmass, sub_header.mpsas, sub_header.sky_brightness, sub_header.pedestal, sub_header.rejected, sub_header.line_json, sub_header.ord FROM sub_header WHERE scope = ? ORDER BY ord, date_obs_ms""".trimMargin(), mapper, 1) {
                  var _argIndex = 0
                  bindString(_argIndex++, scope)
                }

        override fun toString(): String = "LocalStore.sq:subHeaderRows"
    }

    /**
     * Keeps both keys as fields and listens on sub_header, the table that updateSubHeader and
     * deleteSubHeader notify.
     */
    private inner class SubHeaderRowQuery<out T : Any>(
        public val scope: String,
        public val dateObsMs: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("sub_header", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("sub_header", listener = listener)
        }

        /**
         * Binds scope as a string and dateObsMs as a long, two parameters in WHERE order.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-1212013376, """
        |SELECT sub_header.scope, sub_header.date_obs_ms, sub_header.project_id, sub_header.target_id, sub_header.mosaic_id, sub_header.object_name, sub_header.date_avg_ms, sub_header.filter, sub_header.exposure_sec, sub_header.bin_x, sub_header.bin_y, sub_header.gain, sub_header.ra_deg, sub_header.dec_deg, sub_header.site_lat_deg, sub_header.site_long_deg, sub_header.cent_alt_deg, sub_header.airmass, sub_header.mpsas, sub_header.sky_brightness, sub_header.pedestal, sub_header.rejected, sub_header.line_json, sub_header.ord FROM sub_header WHERE scope = ? AND date_obs_ms = ?""".trimMargin(), mapper, 2) {
                  var _argIndex = 0
                  bindString(_argIndex++, scope)
                  bindLong(_argIndex++, dateObsMs)
                }

        override fun toString(): String = "LocalStore.sq:subHeaderRow"
    }

    /**
     * Listens on sub_measured, so writes in any scope notify it.
     */
    private inner class SubMeasuredRowsQuery<out T : Any>(
        public val scope: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("sub_measured", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("sub_measured", listener = listener)
        }

        /**
         * The column order here sets the indexes 0 to 19 read by selectSubMeasuredRows, with
         * star_count at index 13.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-1644028884, """
        |SELECT sub_measured.scope, sub_measured.date_obs_ms, sub_measured.project_id, sub_measured.target_id, sub_measured.mosaic_id, sub_measured.object_name, sub_measured.measurer, sub_measured.source, sub_measured.measured_by, sub_measured.pi_version, sub_measured.noise, sub_measured.median, sub_measured.mad, sub_measured.star_count, sub_measured.snr, sub_measured.psf_snr, sub_measured.fwhm, sub_measured.eccentricity, sub_measured.line_json, sub_measured.ord FROM sub_measured WHERE scope = ? ORDER BY ord, date_obs_ms""".trimMargin(), mapper, 1) {
                  var _argIndex = 0
                  bindString(_argIndex++, scope)
                }

        override fun toString(): String = "LocalStore.sq:subMeasuredRows"
    }

    /**
     * Holds the scope and date pair and listens on sub_measured like SubMeasuredRowsQuery.
     */
    private inner class SubMeasuredRowQuery<out T : Any>(
        public val scope: String,
        public val dateObsMs: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("sub_measured", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("sub_measured", listener = listener)
        }

        /**
         * Binds scope and then dateObsMs, in WHERE order, with 2 as the parameter count.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(501156135, """
        |SELECT sub_measured.scope, sub_measured.date_obs_ms, sub_measured.project_id, sub_measured.target_id, sub_measured.mosaic_id, sub_measured.object_name, sub_measured.measurer, sub_measured.source, sub_measured.measured_by, sub_measured.pi_version, sub_measured.noise, sub_measured.median, sub_measured.mad, sub_measured.star_count, sub_measured.snr, sub_measured.psf_snr, sub_measured.fwhm, sub_measured.eccentricity, sub_measured.line_json, sub_measured.ord FROM sub_measured WHERE scope = ? AND date_obs_ms = ?""".trimMargin(), mapper, 2) {
                  var _argIndex = 0
                  bindString(_argIndex++, scope)
                  bindLong(_argIndex++, dateObsMs)
                }

        override fun toString(): String = "LocalStore.sq:subMeasuredRow"
    }
}
