package com.taldarix.nightfront.store

import com.taldarix.nightfront.app.StatusMessages
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.util.zip.GZIPOutputStream

/**
 * Archives exported plans into the shared store as `plan_export` rows.
 */
object PlanArchive {
    /** Content key of an exported plan: same bytes, same `plan_export` key. */
    fun encodeBytes(bytes: ByteArray): String = HexDigests.hexSha256(bytes)

    /**
     * Logs [binary] as a `plan_export` row keyed by [encodeBytes], unless
     * a row with that key already exists. Returns the key, or null when
     * the config has no shared store or the write failed; failures are
     * reported as status messages.
     */
    fun archivePlan(
        path: Path,
        kind: String,
        night: LocalDate?,
        fileName: String,
        binary: ByteArray,
        planner: String? = null,
        variantId: String? = null,
        now: Instant = Instant.now(),
    ): String? {
        return try {
            val opened = SharedStores.openLocalStore(path, "plans")
            // A config with no shared store is reported and yields null rather than an exception.
            if (opened == null) {
                StatusMessages.record(
                    StatusMessages.storeNotKept(
                        what = "the plan archive copy of $fileName",
                        reason = "this config has no shared store",
                    ),
                )
                null
            } else {
                // The key is returned even when a row with it already existed and nothing was
                // written.
                encodeBytes(binary).also { export ->
                    opened.transact {
                        logPlanExport(this, export, kind, night, now, fileName, planner, variantId, binary)
                    }
                }
            }
        } catch (failure: SyncStore.InvalidStateException) {
            // The store is read-only. Archiving is best-effort: the
            // export is a copy, not the plan itself.
            StatusMessages.record(
                StatusMessages.storeNotKept(
                    what = "the plan archive copy of $fileName",
                    reason = "the shared store is read-only",
                ),
            )
            null
        } catch (exc: Exception) {
            // Read-only stores are caught above with their own message. Only these other failures
            // are also logged with the path.
            StatusMessages.record(
                StatusMessages.storeNotKept(
                    what = "the plan archive copy of $fileName",
                    reason = "the write failed: ${exc.javaClass.simpleName}",
                ),
            )
            StoreLog.warn(
                "shared store: could not archive $fileName for " +
                    "${path.fileName}: $exc",
            )
            null
        }
    }

    /** Gzips [bytes] in memory. */
    fun gzip(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { sink ->
            GZIPOutputStream(sink).use {
                // Closing the gzip stream writes its trailer, so the sink must be read only after
                // use ends.
                it.write(bytes)
            }
        }.toByteArray()

    /** Inserts the `plan_export` archive row unless a row with [key]
     * already exists. */
    private fun logPlanExport(
        transaction: SyncStore.Transaction,
        key: String,
        kind: String,
        night: LocalDate?,
        exportedUtc: Instant,
        fileName: String,
        planner: String?,
        variantId: String?,
        binary: ByteArray,
    ) {
        // The key is a content hash. Exporting identical bytes again keeps the first row's kind,
        // file name, planner and time.
        if (transaction.rowExists("plan_export", key)) return
        // size_bytes records the uncompressed length, while plan_gz holds the gzipped bytes. A
        // null night is stored as null.
        transaction.insertRow(
            "plan_export",
            key,
            mapOf(
                "kind" to kind,
                "night_date" to night?.toString(),
                "exported_utc" to exportedUtc.toEpochMilli(),
                "file_name" to fileName,
                "planner" to planner,
                "variant_id" to variantId,
                "size_bytes" to binary.size.toLong(),
                "plan_gz" to gzip(binary),
            ),
        )
    }
}
