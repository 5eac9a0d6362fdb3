package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Records the calibration form of each processed path so a later run can tell which frames were already
 * calibrated.
 *
 * Persists the ledger as `calibrated-form.json` inside the given folder. Stores the `CalibrationForm` id (see
 * `CalibrationForm.id`), not the full form object.
 *
 * Persistence failure is not a hard stop: a failed write returns a warning string instead of throwing.
 */
object CalibratedFormLedger {
    /**
     * The forms and `DateObs` readings read back from a ledger, keyed by path.
     */
    data class Recorded(
        val forms: Map<Path, CalibrationForm>,
        val dateObs: Map<Path, Long>,
    )

    /**
     * dateObs defaults to empty so a ledger written without that key still decodes.
     */
    @Serializable
    private data class Ledger(
        val version: Int,
        /**
         * Every processed path, mapped to the id of its calibration form.
         */
        val forms: Map<String, String>,
        val dateObs: Map<String, Long> = emptyMap(),
    )

    private val writeJson = Json { prettyPrint = true }
    /**
     * Unknown keys are ignored so a ledger with extra fields still loads.
     */
    private val readJson = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Records [forms]/[dateObs] as the latest calibration attempt's result. Returns null on success, and also when
     * there is nothing to persist ([forms] empty), in which case nothing is written. A persistence failure returns
     * a warning rather than throwing.
     *
     * Writes atomically where possible: the ledger is staged in a temp file alongside the target and then moved
     * into place.
     */
    fun saveLedger(path: Path, forms: Map<Path, CalibrationForm>, dateObs: Map<Path, Long>): String? {
        // Returning early leaves any existing ledger on disk untouched.
        if (forms.isEmpty()) return null
        return try {
            Files.createDirectories(path)
            // Path keys are stored as their string form and rebuilt with Path.of on load, so
            // lookups match only paths with the same string form.
            val ledger = Ledger(
                version = 1,
                forms = forms.mapKeys { (key, _) -> key.toString() }.mapValues { (_, value) -> value.id },
                dateObs = dateObs.mapKeys { (key, _) -> key.toString() },
            )
            val text = writeJson.encodeToString(Ledger.serializer(), ledger)
            val tmp = path.resolve("calibrated-form.json.tmp")
            // The temp file sits in the target folder so the move stays on one filesystem; a
            // leftover temp file from an earlier failed run is truncated and overwritten.
            Files.writeString(tmp, text)
            val target = path.resolve("calibrated-form.json")
            try {
                Files.move(
                    tmp,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (e: Throwable) {
                // Some filesystems do not support atomic moves; fall back to a plain replace.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
            }
            null
        } catch (e: Throwable) {
            "${path.fileName}: the calibrated-form ledger was not written — ${e.message ?: e::class.simpleName}; " +
                "this run's frames will be calibrated again next time"
        }
    }

    /**
     * Returns the recording saved at [path], or an empty [Recorded] if there is none, the ledger file cannot be
     * read or parsed, or it was written with another format version. Entries whose key is not a valid path are
     * skipped.
     */
    fun loadLedger(path: Path): Recorded {
        val file = path.resolve("calibrated-form.json")
        if (!Files.exists(file)) {
            return Recorded(emptyMap(), emptyMap())
        }
        // A corrupt or unparseable file is treated like a missing one instead of throwing.
        val root = runCatching { readJson.decodeFromString(Ledger.serializer(), Files.readString(file)) }
            .getOrNull() ?: return Recorded(emptyMap(), emptyMap())
        // Any other version discards the whole ledger, so every frame is treated as uncalibrated.
        if (root.version != 1) return Recorded(emptyMap(), emptyMap())
        return Recorded(
            forms = root.forms.mapNotNull { (key, value) ->
                runCatching { Path.of(key) }.getOrNull()?.let { it to CalibrationForm.fromId(value) }
            }.toMap(),
            dateObs = root.dateObs.mapNotNull { (key, value) ->
                runCatching { Path.of(key) }.getOrNull()?.let { it to value }
            }.toMap(),
        )
    }

    /**
     * Returns the entries of [path] that are directories, sorted by file name. Returns an empty list if [path] is
     * not a directory, and null if it cannot be listed.
     */
    fun listSubdirectories(path: Path): List<Path>? {
        // A missing path or a plain file gives an empty list; null is kept for a listing failure.
        if (!Files.isDirectory(path)) return emptyList()
        return runCatching {
            // use closes the directory stream that Files.list keeps open.
            Files.list(path).use { stream ->
                stream
                    .filter { Files.isDirectory(it) }
                    .toList()
            }
        }.getOrNull()
            ?.sortedWith(compareBy { it.fileName.toString() })
    }
}
