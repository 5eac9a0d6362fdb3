/*
 * Maps the variants of one plan file onto a SharedStore and back. On save, rowsOf turns a
 * PlanVariantsFile into table rows. On load, docOf rebuilds the file from those rows, and a
 * pretty-printed sidecar JSON next to the plan file is passed as the backup path. Each public call
 * opens a new store through openStore, and most calls swallow failures with runCatching. Rows
 * copied from the "plans" store go through PlanVariantCopier, which supplies keys, content digests
 * and baselines.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.plan.From326
import com.taldarix.nightfront.model.plan.PlanVariant
import com.taldarix.nightfront.store.HexDigests
import com.taldarix.nightfront.store.SharedStore
import com.taldarix.nightfront.store.SharedStores
import com.taldarix.nightfront.store.SyncRecord
import com.taldarix.nightfront.store.trust.Handle
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.io.File
import java.util.UUID

/**
 * Stores the plan variants of one plan file: the `.plan-variants.json` sidecar next to it
 * and the `plan_variant` / `plan_selection` tables of the shared store.
 */
object PlanVariantStore {
    /**
     * Pretty-printed form, used for the sidecar text and for exportJson.
     */
    private val fileJson = Json {
        prettyPrint = true
        encodeDefaults = true
    }
    /**
     * Compact form with defaults written out, used for plan_json, the scoring mask column and the
     * store encoding.
     */
    private val variantJson = Json {
        encodeDefaults = true
    }

    // Parser for stored files and rows.
    private val looseJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
    private val scoringMaskSerializer = ListSerializer(String.serializer())
    /**
     * Fields still at their default value are not written here, so they play no part in
     * variantDigest.
     */
    private val digestJson = Json { encodeDefaults = false }

    fun sidecarFile(planFile: File): File =
        File(planFile.parentFile, planFile.nameWithoutExtension + ".plan-variants.json")

    fun saveMerged(planFile: File, incoming: PlanVariantsFile, merge: Boolean) {
        // The trailing lambda writes whatever file the store hands it into the sidecar as pretty
        // JSON.
        openStore(planFile).saveMerged(incoming, { parseOrNull(it) }, merge) {
            sidecarFile(planFile).writeText(fileJson.encodeToString(PlanVariantsFile.serializer(), it))
        }
    }

    /**
     * Any failure while opening or reading gives null.
     */
    fun readText(planFile: File): String? =
        runCatching { openStore(planFile).readText() }.getOrNull()

    /** Writes a backup of the embedded plan JSON together with the stored text. */
    fun backupText(embeddedPlanJson: String?, planFile: File) {
        SharedStore.writeBackup(embeddedPlanJson, readText(planFile))
    }

    fun loadFile(planFile: File): PlanVariantsFile? = tryLoadFile(planFile, folderScan = true)

    fun tryLoadFile(planFile: File, folderScan: Boolean): PlanVariantsFile? =
        runCatching { openStore(planFile).load({ parseOrNull(it) }, folderScan) }.getOrNull()

    fun saveFile(planFile: File, file: PlanVariantsFile) {
        // Save failures are dropped without notice.
        runCatching { openStore(planFile).save(file) }
    }

    fun exportJson(planFile: File): String? {
        return try {
            val file = openStore(planFile).readFile { parseOrNull(it) } ?: return null
            fileJson.encodeToString(PlanVariantsFile.serializer(), file)
        } catch (e: SharedStore.StoreReadException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Nothing is caught here, so store errors reach the caller.
     */
    fun countVariants(planFile: File): Int =
        openStore(planFile).count { parseOrNull(it) }

    fun pruneFile(planFile: File, folderScan: Boolean) {
        runCatching { openStore(planFile).prune({ parseOrNull(it) }, folderScan) }
    }

    fun openHandle(planFile: File): Handle? =
        runCatching { openStore(planFile).open { parseOrNull(it) } }.getOrNull()

    /**
     * Parsing is lenient and ignores unknown keys, and malformed text yields null instead of
     * throwing.
     */
    private fun parseOrNull(text: String): PlanVariantsFile? =
        runCatching { looseJson.decodeFromString(PlanVariantsFile.serializer(), text) }.getOrNull()

    /**
     * Current data lives in the plan file's "documents" store, and the "plans" store is read as
     * the legacy source through PlanVariantCopier.
     */
    fun openStore(planFile: File): SharedStore<PlanVariantsFile> = SharedStore(
        sidecarAccess = SharedStores.open(planFile.toPath(), "documents"),
        sidecarBackupPath = sidecarFile(planFile).toPath(),
        sidecarTables = mapOf("plan_variant" to null, "plan_selection" to setOf("selected")),
        rowsOf = ::rowsOf,
        docOf = ::docOf,
        encode = { variantJson.encodeToString(PlanVariantsFile.serializer(), it) },
        legacySource = SharedStore.LegacySource(SharedStores.open(planFile.toPath(), "plans"), copier = PlanVariantCopier),
        replaceAlso = mapOf("plan_selection" to setOf("saved_utc")),
        localVersionTables = mapOf("plan_variant" to setOf("ord")),
        fileVersionOf = ::fileVersionOf,
    )

    /** Table rows of a file: one `plan_variant` row per variant, keyed by its id with its
     *  0-based position as ord, and the single `selected` row of `plan_selection`. */
    internal fun rowsOf(file: PlanVariantsFile): Map<String, Map<String, Map<String, Any?>>> {
        // A linked map keeps the variants in list order. If an id repeats, the later variant
        // replaces the row but the key keeps its first position: ids a, b, a give rows a (ord 2)
        // and b (ord 1).
        val variants = linkedMapOf<String, Map<String, Any?>>()
        file.variants.forEachIndexed { idx, v ->
            variants[v.id] = rowOf(v, idx.toLong())
        }
        return mapOf(
            "plan_variant" to variants,
            "plan_selection" to mapOf(
                "selected" to mapOf(
                    "variant_id" to file.activeVariantId,
                    "scoring_mask_json" to file.scoringMask?.let {
                        // The scoring mask is stored as a JSON array string, and a null mask
                        // leaves the column null.
                        variantJson.encodeToString(scoringMaskSerializer, it)
                    },
                    "saved_utc" to file.savedAtEpochSec,
                ),
            ),
        )
    }

    private fun rowOf(variant: PlanVariant, ord: Long): Map<String, Any?> {
        val planJson = variantJson.encodeToString(PlanVariant.serializer(), variant)
        // The origin kind is the "type" field of the encoded origin object, so it matches whatever
        // the serializer writes.
        val origin = (variantJson.parseToJsonElement(planJson) as JsonObject)["origin"] as? JsonObject
        // A missing origin, or a type that is not a primitive string, is stored as an empty
        // string.
        val originKind = origin?.get("type")?.let { (it as? JsonPrimitive)?.contentOrNull } ?: ""
        return mapOf(
            "ord" to ord,
            "site_id" to variant.madeForSiteId,
            "name" to variant.name,
            "origin_kind" to originKind,
            "created_at_utc" to variant.createdAtUtc,
            "edited_since_generated" to if (variant.editedSinceGenerated) 1L else 0L,
            "plan_json" to planJson,
        )
    }

    /** Digest of a variant's content; its [PlanVariant.from326] baseline is left out. */
    fun variantDigest(variant: PlanVariant): String {
        // The from326 baseline is cleared first, so two variants that differ only in their
        // baseline get the same digest.
        val canonical = variant.copy(from326 = null)
        val bytes = digestJson.encodeToString(PlanVariant.serializer(), canonical).toByteArray(Charsets.UTF_8)
        return HexDigests.hexSha256(bytes)
    }

    /**
     * Seconds become milliseconds, then shift left 16 bits, leaving the low 16 bits zero. For
     * example, 1 second gives 1000 shl 16 = 65,536,000.
     */
    internal fun fileVersionOf(file: PlanVariantsFile): Long = (file.savedAtEpochSec * 1000L) shl 16

    /**
     * Gives null when plan_json is missing, not a string, or fails to parse.
     */
    private fun variantFromRow(row: Map<String, Any?>): PlanVariant? =
        (row["plan_json"] as? String)?.let { runCatching { looseJson.decodeFromString(PlanVariant.serializer(), it) }.getOrNull() }

    /** Reassemble the stored rows into a [PlanVariantsFile]. */
    internal fun docOf(rows: Map<String, List<SyncRecord>>): PlanVariantsFile? {
        // Without a selection row there is no file.
        val sel = rows["plan_selection"].orEmpty().firstOrNull { it.id == "selected" } ?: return null
        // Rows sort by ord, rows without one go last, and ties break by id.
        val variants = rows["plan_variant"].orEmpty()
            .sortedWith(compareBy<SyncRecord> { it.getLong("ord") ?: Long.MAX_VALUE }.thenBy { it.id })
            .map {
                // A row without plan_json makes the whole document null, and plan_json that cannot
                // be parsed throws.
                val json = it.getString("plan_json") ?: return null
                looseJson.decodeFromString(PlanVariant.serializer(), json)
            }
        // A selection row without saved_utc also gives null.
        return PlanVariantsFile(
            savedAtEpochSec = sel.getLong("saved_utc") ?: return null,
            variants = variants,
            activeVariantId = sel.getString("variant_id"),
            scoringMask = sel.getString("scoring_mask_json")?.let { looseJson.decodeFromString(scoringMaskSerializer, it) },
        )
    }

    /** Keys, digests and baselines for variant rows copied from the "plans" store. */
    object PlanVariantCopier : SharedStore.KeyPlan {
        override val TABLE = "plan_variant"

        /**
         * Copy 0 keeps the stable id. Later copies get a name-based UUID built from the stable id
         * and copy number, so the same pair always gives the same key.
         */
        override fun keyFor(stableId: String, copyNumber: Int): String =
            if (copyNumber == 0) {
                stableId
            } else {
                UUID.nameUUIDFromBytes(
                    ("nightfront-3.26-plan-variant-copy|" + stableId + "|" + copyNumber).toByteArray(Charsets.UTF_8),
                ).toString()
            }

        /**
         * The row id is the content digest, or null when the row's variant cannot be read.
         */
        override fun rowIdOf(row: Map<String, Any?>): String? = variantFromRow(row)?.let(::variantDigest)

        override fun baselineOf(row: Map<String, Any?>): SharedStore.Baseline? {
            // Only variants that carry a from326 baseline produce one.
            val b = variantFromRow(row)?.from326 ?: return null
            return SharedStore.Baseline(b.version, b.content)
        }

        override fun rowWithBaseline(
            row: Map<String, Any?>,
            baseline: SharedStore.Baseline,
            newStableId: String,
            copyNumber: Int,
        ): Map<String, Any?>? {
            val v = variantFromRow(row) ?: return null
            // A row without a numeric ord sorts last.
            val ord = (row["ord"] as? Number)?.toLong() ?: Long.MAX_VALUE
            // The copy takes the new id and the given baseline, and its name gets a suffix unless
            // it is copy 0. rowOf then re-encodes it, so plan_json matches the new values.
            val moved = v.copy(
                id = newStableId,
                name = if (copyNumber == 0) v.name else "${v.name} (from 3.26)",
                from326 = From326(baseline.version, baseline.content),
            )
            return rowOf(moved, ord)
        }
    }
}
