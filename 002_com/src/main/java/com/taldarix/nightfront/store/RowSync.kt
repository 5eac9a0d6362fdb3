package com.taldarix.nightfront.store

import com.taldarix.nightfront.cache.LocalStore
import com.taldarix.nightfront.cache.SubHeader
import com.taldarix.nightfront.cache.SubMeasured

/**
 * Keeps one table's stored rows in line with a new list of rows.
 *
 * Each subclass reads the stored rows with their ords, identifies a row by
 * [keyOf] and writes inserts, updates and deletes to the [LocalStore].
 */
sealed class RowSync<R : Any> {
    /** Stable identity of a row, used to diff old state against the new set. */
    abstract fun keyOf(row: R): Any

    /** Current rows with their ords. */
    abstract fun loadRows(store: LocalStore, scope: String): List<Pair<R, Long>>

    /** Insert a row that is new at [ord]. */
    abstract fun insertRow(store: LocalStore, scope: String, row: R, ord: Long, stamp: Long): Any

    /** Update an existing row in place; it moves to position [ord]. */
    abstract fun updateRow(store: LocalStore, scope: String, row: R, ord: Long, stamp: Long): Any

    /** Delete a row that is no longer present. */
    abstract fun deleteRow(store: LocalStore, scope: String, row: R): Any

    /** Delete every row this sync covers. */
    abstract fun clearRows(store: LocalStore, scope: String): Any

    /** The current rows, without their ords. */
    fun loadKeys(store: LocalStore, scope: String): List<R> =
        loadRows(store, scope).map { it.first }

    /**
     * The generic sync body: current rows diffed against [rows] by [keyOf].
     * New rows are inserted, changed or moved rows updated and rows that are
     * no longer present deleted. Returns the number of rows written
     * (inserted + updated + deleted); 0 means nothing changed.
     *
     * Throws [IllegalArgumentException] if two of [rows] share a key.
     */
    fun syncRows(store: LocalStore, scope: String, rows: List<R>, stamp: Long): Int {
        // associateBy keeps the last stored row for each key. If the store holds two rows with one
        // key, the earlier one is neither updated nor deleted here.
        val old = loadRows(store, scope).associateBy { keyOf(it.first) }
        val seen = HashSet<Any>()
        var written = 0
        // Long.MIN_VALUE marks that no row has been placed yet, so the first row may keep any
        // stored ord above it.
        var last = Long.MIN_VALUE
        for (row in rows) {
            val key = keyOf(row)
            // When this throws, rows before the duplicate have already been inserted or updated.
            // No deletes have run, and nothing here rolls the earlier writes back.
            require(seen.add(key)) { "two rows share the key $key" }
            val previous = old[key]
            // A row keeps its stored ord while that still ascends; otherwise it
            // follows the previous row (the first row starts at 0).
            val ord = if (previous != null && previous.second > last) previous.second
            else if (last == Long.MIN_VALUE) 0L else last + 1L
            // Example: stored ords 5, 3 and 9, in that new order, become 5, then 6 (3 does not
            // ascend past 5), then 9. A new row in first place gets 0, and one after 9 gets 10.
            // last is set before the unchanged-row skip, so the next row always compares against
            // this ord.
            last = ord
            if (previous == null) {
                insertRow(store, scope, row, ord, stamp)
                written += 1
                continue
            }
            // A row is skipped only when it equals the stored one by == and keeps its ord, so a
            // move alone still updates. If R compared by identity, every existing row would be
            // rewritten, since loadRows builds fresh instances.
            if (previous.first == row && previous.second == ord) continue
            updateRow(store, scope, row, ord, stamp)
            written += 1
        }
        // Old keys absent from rows are deleted only after every new row is written, in the order
        // they were loaded.
        for ((key, previous) in old) {
            if (key !in seen) {
                deleteRow(store, scope, previous.first)
                written += 1
            }
        }
        return written
    }

    // Cache entries read by scope; inserts also record the namespace.
    class NamespaceSync(private val namespace: String) : RowSync<CacheRow>() {

        override fun keyOf(row: CacheRow): Any = row.key

        override fun loadRows(store: LocalStore, scope: String): List<Pair<CacheRow, Long>> =
            store.getCacheEntries(scope).executeAsList().map {
                CacheRow(it.key, it.valueJson, it.fetchedUtc, it.expiresUtc) to it.ord
            }

        /**
         * The namespace is set only on insert. Updates, deletes and the key leave it as first
         * written, and rows are found by scope alone.
         */
        override fun insertRow(store: LocalStore, scope: String, row: CacheRow, ord: Long, stamp: Long) =
            store.insertMirrorCacheEntry(scope, namespace, row.key, row.valueJson, row.fetchedUtc, row.expiresUtc, ord)

        override fun updateRow(store: LocalStore, scope: String, row: CacheRow, ord: Long, stamp: Long) =
            store.updateMirrorCacheEntry(row.valueJson, row.fetchedUtc, row.expiresUtc, ord, scope, row.key)

        override fun deleteRow(store: LocalStore, scope: String, row: CacheRow) =
            store.deleteMirrorCacheEntry(scope, row.key)

        override fun clearRows(store: LocalStore, scope: String) =
            store.deleteMirrorCacheEntries(scope)
    }

    // Cached headers of one rig, keyed by path.
    class RigSync(private val rigKey: String) : RowSync<HeaderCacheRow>() {

        override fun keyOf(row: HeaderCacheRow): Any = row.pathKey

        /**
         * Rows are selected by rigKey alone, and every write below uses the same rigKey.
         */
        override fun loadRows(store: LocalStore, scope: String): List<Pair<HeaderCacheRow, Long>> =
            store.getHeaderCacheRows(rigKey).executeAsList().map {
                HeaderCacheRow(it.pathKey, it.size, it.mtimeMs, it.headerJson) to it.ord
            }

        override fun insertRow(store: LocalStore, scope: String, row: HeaderCacheRow, ord: Long, stamp: Long) =
            store.insertHeaderCache(rigKey, row.pathKey, row.size, row.mtimeMs, row.headerJson, ord)

        override fun updateRow(store: LocalStore, scope: String, row: HeaderCacheRow, ord: Long, stamp: Long) =
            store.updateHeaderCache(row.size, row.mtimeMs, row.headerJson, ord, rigKey, row.pathKey)

        override fun deleteRow(store: LocalStore, scope: String, row: HeaderCacheRow) =
            store.deleteHeaderCacheEntry(rigKey, row.pathKey)

        override fun clearRows(store: LocalStore, scope: String) =
            store.deleteHeaderCacheRig(rigKey)
    }

    // Remote jobs, one global table keyed by job id.
    object RootSync : RowSync<RemoteJobRow>() {

        override fun keyOf(row: RemoteJobRow): Any = row.jobId

        override fun loadRows(store: LocalStore, scope: String): List<Pair<RemoteJobRow, Long>> =
            store.getRemoteJobRows().executeAsList().map { RemoteJobRow(it.jobId, it.payloadJson) to it.ord }

        /**
         * stamp is written only on insert and update, so an unchanged job keeps the stamp of its
         * last write.
         */
        override fun insertRow(store: LocalStore, scope: String, row: RemoteJobRow, ord: Long, stamp: Long) =
            store.insertRemoteJob(row.jobId, row.payloadJson, stamp, ord)

        override fun updateRow(store: LocalStore, scope: String, row: RemoteJobRow, ord: Long, stamp: Long) =
            store.updateRemoteJob(row.payloadJson, stamp, ord, row.jobId)

        override fun deleteRow(store: LocalStore, scope: String, row: RemoteJobRow) =
            store.deleteRemoteJob(row.jobId)

        override fun clearRows(store: LocalStore, scope: String) =
            store.clearRemoteJobs()
    }

    // Sub frames of one scope, kept in two tables: header rows and measured
    // rows. A row is identified by its table and its date_obs.
    class ScopedSync(val scope: String) : RowSync<SubRow>() {
        /**
         * The Boolean tells the two tables apart, so a header row and a measured row with the same
         * dateObsMs are separate keys.
         */
        override fun keyOf(row: SubRow): Any = (row is SubMeasuredRow) to row.dateObsMs

        /**
         * Rows are read for this class's own scope. When written by syncRows, the two tables share
         * one ascending ord sequence, which the sort restores as a single list.
         */
        override fun loadRows(store: LocalStore, scope: String): List<Pair<SubRow, Long>> {
            // Both tables together, ordered by ord, then header before measured, then by date_obs.
            return buildList<Pair<SubRow, Long>> {
                for (entry in store.getSubHeaderRows(this@ScopedSync.scope).executeAsList()) add(entry.toStandardRecord() to entry.ord)
                for (entry in store.getSubMeasuredRows(this@ScopedSync.scope).executeAsList()) add(entry.toCompactRecord() to entry.ord)
            }.sortedWith(compareBy({ it.second }, { it.first is SubMeasuredRow }, { it.first.dateObsMs }))
        }

        /**
         * Sub rows store no stamp. rejected is written as 1L or 0L, and Int fields widen to Long.
         */
        override fun insertRow(store: LocalStore, scope: String, row: SubRow, ord: Long, stamp: Long) =
            when (row) {
                is SubHeaderRow -> store.insertSubHeader(
                    this.scope, row.dateObsMs, row.projectId, row.targetId, row.mosaicId, row.objectName, row.dateAvgMs, row.filter,
                    row.exposureSec, row.binX?.toLong(), row.binY?.toLong(), row.gain?.toLong(), row.raDeg, row.decDeg, row.siteLatDeg,
                    row.siteLongDeg, row.centAltDeg, row.airmass, row.mpsas, row.skyBrightness, row.pedestal, if (row.rejected) 1L else 0L, row.lineJson, ord,
                )
                is SubMeasuredRow -> store.insertSubMeasured(
                    this.scope, row.dateObsMs, row.projectId, row.targetId, row.mosaicId, row.objectName, row.measurer, row.source,
                    row.measuredBy, row.piVersion,
                    row.noise, row.median, row.mad, row.starCount?.toLong(), row.snr, row.psfSnr, row.fwhm, row.eccentricity,
                    row.lineJson, ord,
                )
            }

        override fun updateRow(store: LocalStore, scope: String, row: SubRow, ord: Long, stamp: Long) =
            when (row) {
                is SubHeaderRow -> store.updateSubHeader(
                    row.projectId, row.targetId, row.mosaicId, row.objectName, row.dateAvgMs, row.filter, row.exposureSec, row.binX?.toLong(), row.binY?.toLong(), row.gain?.toLong(),
                    row.raDeg, row.decDeg, row.siteLatDeg, row.siteLongDeg, row.centAltDeg, row.airmass, row.mpsas, row.skyBrightness, row.pedestal, if (row.rejected) 1L else 0L,
                    row.lineJson, ord, this.scope, row.dateObsMs
                )
                is SubMeasuredRow -> store.updateSubMeasured(
                    row.projectId, row.targetId, row.mosaicId, row.objectName,
                    row.measurer, row.source, row.measuredBy, row.piVersion,
                    row.noise, row.median, row.mad, row.starCount?.toLong(), row.snr, row.psfSnr, row.fwhm, row.eccentricity, row.lineJson, ord,
                    this.scope, row.dateObsMs
                )
            }

        override fun deleteRow(store: LocalStore, scope: String, row: SubRow) =
            when (row) {
                is SubHeaderRow -> store.deleteSubHeader(this.scope, row.dateObsMs)
                is SubMeasuredRow -> store.deleteSubMeasured(this.scope, row.dateObsMs)
            }

        // Rows live in two tables, so clearing needs both.
        override fun clearRows(store: LocalStore, scope: String) {
            store.deleteSubHeadersForScope(this.scope)
            store.deleteSubMeasuredsForScope(this.scope)
        }

        // The row this scope holds at `dateObsMs` in the given table, plus its
        // stored ord — or null if the row is absent.
        fun loadOne(store: LocalStore, measured: Boolean, dateObsMs: Long): Pair<SubRow, Long>? =
            if (measured) store.getSubMeasuredRow(scope, dateObsMs).executeAsOneOrNull()?.let { it.toCompactRecord() to it.ord }
            else store.getSubHeaderRow(scope, dateObsMs).executeAsOneOrNull()?.let { it.toStandardRecord() to it.ord }

        // Per-row upsert: the row is looked up in its own table, then updated
        // in place or inserted fresh.
        fun syncOne(store: LocalStore, row: SubRow, ord: Long) =
            if (loadOne(store, row is SubMeasuredRow, row.dateObsMs) == null) insertRow(store, scope, row, ord, 0L)
            else updateRow(store, scope, row, ord, 0L)

        /**
         * Inverse of the insert mapping: any nonzero rejected reads back as true, and Long counts
         * narrow back to Int.
         */
        private fun SubHeader.toStandardRecord(): SubHeaderRow =
            SubHeaderRow(dateObsMs, projectId, targetId, mosaicId, objectName, dateAvgMs, filter, exposureSec, binX?.toInt(), binY?.toInt(), gain?.toInt(), raDeg, decDeg, siteLatDeg, siteLongDeg, centAltDeg, airmass, mpsas, skyBrightness, pedestal, rejected != 0L, lineJson)

        private fun SubMeasured.toCompactRecord(): SubMeasuredRow =
            SubMeasuredRow(dateObsMs, projectId, targetId, mosaicId, objectName, measurer, source, measuredBy, piVersion, noise, median, mad, starCount?.toInt(), snr, psfSnr, fwhm, eccentricity, lineJson)
    }

    // Measurements of one rig, keyed by frame and name.
    class RigGroupSync(private val rigKey: String) : RowSync<FrameEntry>() {
        /**
         * The key pairs frame and name, so one frame can hold several measurements with different
         * names.
         */
        override fun keyOf(row: FrameEntry): Any = row.frameKey to row.name

        override fun loadRows(store: LocalStore, scope: String): List<Pair<FrameEntry, Long>> =
            store.getMeasurementRows(rigKey).executeAsList().map { FrameEntry(it.measurer, it.entryKey, it.payloadJson) to it.ord }

        override fun insertRow(store: LocalStore, scope: String, row: FrameEntry, ord: Long, stamp: Long) =
            store.insertMeasurement(rigKey, row.frameKey, row.name, row.value, ord)

        override fun updateRow(store: LocalStore, scope: String, row: FrameEntry, ord: Long, stamp: Long) =
            store.updateMeasurement(row.value, ord, rigKey, row.frameKey, row.name)

        override fun deleteRow(store: LocalStore, scope: String, row: FrameEntry) =
            store.deleteMeasurement(rigKey, row.frameKey, row.name)

        override fun clearRows(store: LocalStore, scope: String) =
            store.deleteMeasurementsForRig(rigKey)
    }

    // Blink drafts of one rig, keyed by the (scope, project, path) triple.
    class RigEntrySync(private val rigKey: String) : RowSync<BlinkDraftRow>() {
        /**
         * row.scope is the draft's own field, not the scope argument, so one rig's drafts can span
         * several scopes.
         */
        override fun keyOf(row: BlinkDraftRow): Any = Triple(row.scope, row.projectKey, row.relPath)

        override fun loadRows(store: LocalStore, scope: String): List<Pair<BlinkDraftRow, Long>> =
            store.getBlinkDraftRows(rigKey).executeAsList().map {
                BlinkDraftRow(it.scope, it.projectKey, it.relPath, it.verdict, it.dateObsMs) to it.ord
            }

        /**
         * As with jobs, stamp changes only when a draft is inserted or updated.
         */
        override fun insertRow(store: LocalStore, scope: String, row: BlinkDraftRow, ord: Long, stamp: Long) =
            store.insertBlinkDraft(rigKey, row.scope, row.projectKey, row.relPath, row.verdict, row.dateObsMs, stamp, ord)

        override fun updateRow(store: LocalStore, scope: String, row: BlinkDraftRow, ord: Long, stamp: Long) =
            store.updateBlinkDraft(row.verdict, row.dateObsMs, stamp, ord, rigKey, row.scope, row.projectKey, row.relPath)

        override fun deleteRow(store: LocalStore, scope: String, row: BlinkDraftRow) =
            store.deleteBlinkDraft(rigKey, row.scope, row.projectKey, row.relPath)

        override fun clearRows(store: LocalStore, scope: String) =
            store.deleteBlinkDraftsForRig(rigKey)
    }
}
