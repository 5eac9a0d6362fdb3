package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * One run's cosmetic-correction record: what was applied, what was
 * skipped, and against which defect map, so a run can be audited and
 * reproduced.
 */
@Serializable
data class CosmeticRunRecord(
    /** The wire id of the sigma-calculation [CalibrationTool] this run used ([CalibrationTool.id]). */
    val engine: String,
    /** [CosmeticPlan.hot]'s label. */
    val hot: String,
    /** [CosmeticPlan.cold]'s label. */
    val cold: String,
    /** The first finite resolved hot sigma of the stacked jobs, as text; `null` when there is none. */
    val amount: String? = null,
    /** The configured defect-map path, `null` when unset or blank. */
    val defectMap: String? = null,
    /** SHA-256 of the defect map, `null` when it was not available. */
    val defectMapSha256: String? = null,
    /** Number of defect-map rows. */
    val defects: Int = 0,
    /** Indices of the stacked jobs whose plan did not apply the defect map. */
    val defectsSkippedJobs: List<Int> = emptyList(),
    /** Indices of the stacked jobs with no master dark; the built-in pass was off in these. */
    val noDarkJobs: List<Int> = emptyList(),
    /** The notes of every stacked job's [CosmeticPlan], deduplicated. */
    val notes: List<String> = emptyList(),
) {
    /**
     * A compact, human-readable summary of this record over
     * [totalJobs] stacked jobs.
     */
    fun describe(totalJobs: Int): String {
        val maps = when {
            defectMap == null -> "no defect map"
            // A configured map without a hash reads as not applied, whatever the skipped list
            // holds.
            defectMapSha256 == null -> "defect map $defectMap not applied"
            else -> {
                // For example, 5 jobs with skipped [1, 3] gives "on 3 of 5 job(s)".
                val applied = totalJobs - defectsSkippedJobs.size
                "defect map $defectMap ($defects row(s), sha256 ${defectMapSha256.take(12)}…) on $applied of $totalJobs job(s)"
            }
        }
        val darkness = if (noDarkJobs.isEmpty()) {
            ""
        } else {
            " · built-in pass off in job(s) ${noDarkJobs.joinToString(", ")} (no master dark)"
        }
        val amountText = if (amount == null) "" else " · amount $amount"
        return "Cosmetic correction: hot ${hot} · cold $cold$amountText · $maps$darkness"
    }

    companion object {
        /**
         * Unknown keys are ignored when reading. Defaults are written, so empty lists and null
         * fields still appear in the manifest.
         */
        private val JSON = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        /**
         * Collapses the per-job cosmetic plans of a run into one record:
         * the hot/cold step labels of a plan with a master dark, the
         * first finite resolved hot sigma as `amount`, the defect-map
         * identity, and the jobs where the defect map or the built-in
         * pass did not apply, plus the merged plan notes.
         */
        fun create(
            context: CalibrationResult.Ready,
            engine: CalibrationTool,
            frames: List<CalibrationJob>,
        ): CosmeticRunRecord {
            val settings = context.cosmetic.settings
            // PixInsight input reaches the planner only when the engine is PixInsight.
            val isPixInsight = engine == CalibrationTool.PIXINSIGHT
            val plans = frames.map { frame ->
                val pixInsightInput = frame.binning
                CosmeticPlan.plan(
                    settings,
                    engine,
                    frame.masterDark != null,
                    if (isPixInsight) pixInsightInput else null,
                )
            }
            // Planned as if a master dark were present and with no PixInsight input, so the hot
            // and cold labels describe the normal pass even when some or all frames lack a dark,
            // or when frames is empty.
            val normalCosmetic = CosmeticPlan.plan(settings, engine, true, null)
            val defectMap = settings.defectMapPath?.takeIf { !it.isBlank() }
            // Taken from the first plan that has a sigma pair; a non-finite hot sigma there gives
            // null rather than a value from a later plan.
            val amount = plans.firstNotNullOfOrNull { it.hot.sigma }
                ?.takeIf { it.isFinite() }
                ?.toString()
            // With no defect map configured, no job counts as skipped, so describe reports "no
            // defect map" instead of listing every job.
            val defectsSkippedJobs = if (defectMap == null) {
                emptyList()
            } else {
                plans.indices.filter { !plans[it].usesDefectMap }
            }
            // The indices are zero-based positions in frames, the same numbering as
            // defectsSkippedJobs.
            val noDarkJobs = frames.indices.filter { frames[it].masterDark == null }
            val notes = plans.flatMap { it.notes }.distinct()
            return CosmeticRunRecord(
                engine = engine.id,
                hot = normalCosmetic.hot.recordKey(),
                cold = normalCosmetic.cold.recordKey(),
                amount = amount,
                defectMap = defectMap,
                defectMapSha256 = context.defectMapSha256,
                defects = context.cosmetic.defects.size,
                defectsSkippedJobs = defectsSkippedJobs,
                noDarkJobs = noDarkJobs,
                notes = notes,
            )
        }

        /**
         * Reads the JSON manifest at [manifestPath], adds a top-level
         * `"cosmetic"` key holding [record], and rewrites it atomically
         * through a sibling temp file.
         *
         * Never throws: returns a note describing why the record could
         * not be added, or `null` on success.
         */
        fun addToFile(manifestPath: Path, record: CosmeticRunRecord): String? {
            return runCatching {
                val existing = Files.readString(manifestPath)
                // A root that is not a JSON object throws here and is reported through the
                // returned note.
                val root = JSON.parseToJsonElement(existing).jsonObject
                // Adding the pair replaces any existing "cosmetic" key and keeps every other
                // top-level key.
                val merged = JsonObject(root + ("cosmetic" to JSON.encodeToJsonElement(serializer(), record)))

                // Atomic replace: write a sibling temp file, then move
                // it over the real path, so the original manifest is
                // never left partially written.
                val temp = manifestPath.resolveSibling(manifestPath.fileName.toString() + ".tmp")
                Files.writeString(temp, JSON.encodeToString(JsonObject.serializer(), merged))
                try {
                    Files.move(
                        temp,
                        manifestPath,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } catch (moveError: Exception) {
                    // A failed cleanup is ignored so that the move error is what gets reported.
                    runCatching { Files.deleteIfExists(temp) }
                    throw moveError
                }
                null
            }.getOrElse { error ->
                "the cosmetic-correction record could not be added to ${manifestPath.fileName} " +
                    "(${error.message ?: error::class.simpleName})"
            }
        }
    }
}
