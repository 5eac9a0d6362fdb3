package com.taldarix.nightfront.app

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads and writes `calibration.metadata.json`, the calibration queue file that is
 * shared with NINA.
 */
@OptIn(ExperimentalSerializationApi::class)
object CalibrationMetadataStore {

    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    /** `<repo>\calibration.metadata.json` for the given repository root. */
    fun metadataFile(path: Path): Path = path.resolve("calibration.metadata.json")

    /**
     * All requirements in the file, or an empty list when it is missing or unreadable.
     * Never throws — a best-effort read.
     */
    fun readRequirements(path: Path): List<Requirement> {
        return try {
            // Null here means the file is missing or blank.
            val root = readRoot(metadataFile(path)) ?: return emptyList()
            requirementsOf(root)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /** Holds the current state of a calibration requirement for a given filter, angle, gain, and offset. */
    enum class RequirementState {
        /** The requirement is not present in the queue. */
        QUEUE,

        /** The requirement is present but has not been completed yet. */
        QUEUED,

        /** The requirement exists but has already been completed and needs to be re-shot. */
        RESHOOT,
    }

    /** One entry of the `CalibrationRequirements` array. */
    data class Requirement(
        val filter: String,
        val rotationAngleDeg: Double,
        val gain: Int,
        val offset: Int,
        val readoutMode: Int?,
        val binning: Int,
        val dateAdded: String?,
        val flatsCompletedDate: String?,
    ) {
        /** True once a non-blank `FlatsCompletedDate` is recorded. */
        val isFlatsCompleted: Boolean
            get() = !flatsCompletedDate.isNullOrBlank()
    }

    /** Returns the current state of the requirement, based on the provided [requirement]. */
    fun stateOf(requirement: Requirement?): RequirementState = when {
        requirement == null -> RequirementState.QUEUE
        requirement.isFlatsCompleted -> RequirementState.RESHOOT
        else -> RequirementState.QUEUED
    }

    /**
     * Normalises a raw binning value to a positive count: a missing, zero, or negative
     * value is `1` (unbinned).
     */
    fun normalizeBinning(binning: Int?): Int = if (binning != null && binning > 1) binning else 1

    /**
     * Parses an optional `"NxN"` binning label back to its count (`"2x2"` → 2); null
     * means unbinned (`1`). `null` when the label is present but unrecognised. `"1x1"` also → 1.
     */
    fun parseBinning(binningLabel: String?): Int? {
        // An absent label means unbinned, not unrecognised.
        if (binningLabel == null) return 1
        val parts = binningLabel.split('x', 'X')
        // A label without a separator, such as "2", has no second part and gives null.
        val x = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return null
        val y = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: return null
        // The size check rejects labels with more than one separator, such as "2x2x2". Unequal
        // sides such as "2x3" give null, and "0x0" normalises to 1.
        return if (parts.size == 2 && x == y) normalizeBinning(x) else null
    }

    /** Human label for a normalized binning (``""`` when unbinned, else ``"binning NxN"``). */
    fun binningLabel(normalized: Int): String =
        if (normalized > 1) "binning ${normalized}x$normalized" else ""

    /**
     * Whether [requirement] is the *same* requirement as the queued
     * `(filter, rotationAngleDeg, gain, offset, readoutMode, binning)`. The filter compares
     * case-insensitively after trimming; rotation-angle uses a 1° tolerance; gain, offset, and
     * the normalized binning are exact, where 1 stands for an absent binning (so bin 2 ≠
     * absent 1). Readout mode is compared only when both sides name one — an entry without a
     * readout mode matches any readout mode.
     */
    fun matches(
        requirement: Requirement,
        filter: String,
        rotationAngleDeg: Double,
        gain: Int,
        offset: Int,
        readoutMode: Int?,
        binning: Int,
    ): Boolean = requirement.filter.equals(filter.trim(), ignoreCase = true) &&
        angleDistance(requirement.rotationAngleDeg, rotationAngleDeg) < 1.0 &&
        requirement.gain == gain &&
        requirement.offset == offset &&
        (requirement.readoutMode == null || readoutMode == null ||
            requirement.readoutMode == readoutMode) &&
        normalizeBinning(requirement.binning) == normalizeBinning(binning)

    /**
     * Returns the requirement already covering the given
     * `(filter, rotationAngleDeg, gain, offset, readoutMode, binning)`, or null when no such
     * requirement is queued. A match still awaiting flats is preferred over a completed one.
     * Matching rules are those of [matches], so this agrees with what [enqueue] would write.
     */
    fun findMatch(
        requirements: List<Requirement>,
        filter: String,
        rotationAngleDeg: Double,
        gain: Int,
        offset: Int,
        readoutMode: Int?,
        binning: Int,
    ): Requirement? = pickMatchIndex(requirements, filter, rotationAngleDeg, gain, offset,
        readoutMode, binning)?.let { requirements[it] }

    /** Outcome of [enqueue] and [enqueueForReshoot]. [Failed] carries the error of a failed update. */
    sealed class WriteOutcome {
        data class Added(val path: Path) : WriteOutcome()
        data class AlreadyQueued(val existing: Requirement) : WriteOutcome()
        data class Reopened(val path: Path) : WriteOutcome()
        data class Failed(val reason: String) : WriteOutcome()
    }

    /**
     * Adds a requirement for the given `(filter, rotationAngleDeg, gain, offset,
     * readoutMode, binning)` unless an equivalent one is already queued, returning an
     * [WriteOutcome]. Read-modify-write of the whole file (re-reading to guard against a
     * concurrent writer), then write to a temp file and move it over the original.
     */
    fun enqueue(
        path: Path,
        filter: String,
        rotationAngleDeg: Double,
        gain: Int,
        offset: Int,
        readoutMode: Int?,
        binning: Int,
    ): WriteOutcome = enqueue(path, filter, rotationAngleDeg, gain, offset, readoutMode, binning, null)

    /** As [enqueue], running [beforeSwap] after the temp file is written and before the swap check. */
    fun enqueue(
        path: Path,
        filter: String,
        rotationAngleDeg: Double,
        gain: Int,
        offset: Int,
        readoutMode: Int?,
        binning: Int,
        beforeSwap: (() -> Unit)?,
    ): WriteOutcome {
        val metadata = metadataFile(path)
        return guardedUpdate(metadata, beforeSwap) { root ->
            val existing = root?.let {
                // A missing or blank file has no requirements, so existing stays null and a new
                // entry is appended.
                findMatch(requirementsOf(it), filter,
                    rotationAngleDeg, gain, offset, readoutMode, binning)
            }
            if (existing != null) {
                // Keep skips the file write entirely, so finding a duplicate never changes the
                // file on disk.
                UpdateResult.Keep(WriteOutcome.AlreadyQueued(existing))
            } else {
                UpdateResult.Write(
                    appendRequirement(root, filter, rotationAngleDeg, gain, offset,
                        readoutMode, binning),
                    WriteOutcome.Added(metadata))
            }
        }
    }

    /**
     * Re-queues a matching requirement for a fresh flats pass. When the best match is
     * complete, its completion stamp and claim are cleared and `DateAdded` is reset
     * ([WriteOutcome.Reopened]); an incomplete match is left as it is
     * ([WriteOutcome.AlreadyQueued]); with no match a new requirement is appended
     * ([WriteOutcome.Added]).
     */
    fun enqueueForReshoot(
        path: Path,
        filter: String,
        rotationAngleDeg: Double,
        gain: Int,
        offset: Int,
        readoutMode: Int?,
        binning: Int,
    ): WriteOutcome =
        enqueueForReshoot(path, filter, rotationAngleDeg, gain, offset, readoutMode, binning, null)

    /** As [enqueueForReshoot], running [beforeSwap] after the temp file is written and before the swap check. */
    fun enqueueForReshoot(
        path: Path,
        filter: String,
        rotationAngleDeg: Double,
        gain: Int,
        offset: Int,
        readoutMode: Int?,
        binning: Int,
        beforeSwap: (() -> Unit)?,
    ): WriteOutcome {
        val metadata = metadataFile(path)
        return guardedUpdate(metadata, beforeSwap) { root ->
            val requirements = (root?.get("CalibrationRequirements") as? JsonArray)
                ?.toMutableList() ?: mutableListOf()
            // Uses map rather than mapNotNull so that each parsed entry keeps the index of its raw
            // element. The index returned below is used directly on requirements, and the
            // untouched JSON of every other entry is written back as is.
            val parsed = requirements.map { (it as? JsonObject)?.let { obj -> parseRequirement(obj) } }
            val index = pickMatchIndex(parsed, filter, rotationAngleDeg, gain, offset,
                readoutMode, binning)
            when {
                // The !! cannot fail because pickMatchIndex only returns indices whose parsed
                // entry is non-null.
                index != null && !parsed[index]!!.isFlatsCompleted ->
                    UpdateResult.Keep(WriteOutcome.AlreadyQueued(parsed[index]!!))
                index != null -> {
                    // The cast holds because a non-null parsed entry only comes from a JsonObject
                    // element.
                    val src = requirements[index] as JsonObject
                    val updated = src.toMutableMap().apply {
                        put("FlatsCompletedDate", JsonNull)
                        put("Claimed", JsonPrimitive(false))
                        // The claim fields are removed outright rather than nulled, so a reopened
                        // entry carries no stale claim data.
                        remove("ClaimedAtUtc")
                        remove("ClaimOwner")
                        // The entry is dated as newly added, so it looks like a fresh request
                        // rather than the original one.
                        put("DateAdded", JsonPrimitive(OffsetDateTime.now().toString()))
                        // Stamp the readout mode onto an entry that lacks one; present values
                        // are left untouched.
                        if (parsed[index]!!.readoutMode == null && readoutMode != null) {
                            put("ReadoutMode", JsonPrimitive(readoutMode))
                        }
                    }
                    requirements[index] = JsonObject(updated)
                    // A non-null index means a CalibrationRequirements array was read from root,
                    // so root is non-null here.
                    val rootMap = root!!.toMutableMap().apply {
                        put("CalibrationRequirements", JsonArray(requirements))
                        put("GeneratedAtUtc", JsonPrimitive(Instant.now().toString()))
                    }
                    UpdateResult.Write(JsonObject(rootMap), WriteOutcome.Reopened(metadata))
                }
                else -> UpdateResult.Write(
                    appendRequirement(root, filter, rotationAngleDeg, gain, offset,
                        readoutMode, binning),
                    WriteOutcome.Added(metadata))
            }
        }
    }

    /**
     * Index of the first matching requirement that still awaits flats, else of the first
     * matching one of any state; null when nothing matches.
     */
    private fun pickMatchIndex(
        parsed: List<Requirement?>,
        filter: String,
        rotationAngleDeg: Double,
        gain: Int,
        offset: Int,
        readoutMode: Int?,
        binning: Int,
    ): Int? {
        val matching = parsed.indices.filter { i ->
            parsed[i]?.let { matches(it, filter, rotationAngleDeg, gain, offset,
                readoutMode, binning) } == true
        }
        // A match still awaiting flats wins even when a completed match comes earlier in the list.
        // With no such match, the first match of any state is used.
        return matching.firstOrNull { i -> !parsed[i]!!.isFlatsCompleted } ?: matching.firstOrNull()
    }

    // --- JSON read-modify-write -------------------------------------------------

    /**
     * Reads the requirements array. An absent or non-array `CalibrationRequirements` member
     * reads as empty; entries that are not objects or lack a filter are skipped.
     */
    private fun requirementsOf(root: JsonObject): List<Requirement> =
        ((root["CalibrationRequirements"] as? JsonArray) ?: emptyList<JsonElement>())
            .mapNotNull { (it as? JsonObject)?.let(::parseRequirement) }

    private fun parseRequirement(obj: JsonObject): Requirement? {
        // Filter is the one field with no default — without it the entry can't be matched,
        // so a missing Filter drops the entry (null). RotationAngle, Gain and Offset fall back
        // to defaults; the remaining fields stay nullable, and a missing Binning normalizes to 1.
        val filter = obj["Filter"]?.jsonPrimitive?.contentOrNull ?: return null
        return Requirement(
            filter = filter,
            rotationAngleDeg = obj["RotationAngle"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
            gain = obj["Gain"]?.jsonPrimitive?.intOrNull ?: -1,
            offset = obj["Offset"]?.jsonPrimitive?.intOrNull ?: -1,
            readoutMode = obj["ReadoutMode"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.intOrNull,
            binning = normalizeBinning(obj["Binning"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.intOrNull),
            dateAdded = obj["DateAdded"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull,
            flatsCompletedDate = obj["FlatsCompletedDate"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull,
        )
    }

    /** Returns a copy of [root] with one new pending requirement appended. */
    private fun appendRequirement(
        root: JsonObject?,
        filter: String,
        rotationAngleDeg: Double,
        gain: Int,
        offset: Int,
        readoutMode: Int?,
        binning: Int,
    ): JsonObject {
        // With no file or a blank file, the new entry goes into a fresh template root.
        val base = root?.toMutableMap() ?: newRootTemplate()
        val existing = ((base["CalibrationRequirements"] as? JsonArray) ?: emptyList<JsonElement>())
            .toMutableList()
        existing.add(
            JsonObject(
                linkedMapOf<String, JsonElement>(
                    "Id" to JsonPrimitive(UUID.randomUUID().toString()),
                    "Filter" to JsonPrimitive(filter.trim()),
                    "RotationAngle" to JsonPrimitive(rotationAngleDeg),
                    "Gain" to JsonPrimitive(gain),
                    "Offset" to JsonPrimitive(offset),
                ).apply {
                    // Readout mode is written only when known. An entry without it matches any
                    // readout mode in matches.
                    if (readoutMode != null) put("ReadoutMode", JsonPrimitive(readoutMode))
                    // Binning is omitted when unbinned (1).
                    val binn = normalizeBinning(binning)
                    // Leaving Binning out when it is 1 round-trips, because parseRequirement reads
                    // a missing Binning as 1.
                    if (binn > 1) put("Binning", JsonPrimitive(binn))
                    put("DateAdded", JsonPrimitive(OffsetDateTime.now().toString()))
                    put("FlatsCompletedDate", JsonNull)
                    put("Claimed", JsonPrimitive(false))
                }
            )
        )
        return JsonObject(
            base.apply {
                put("CalibrationRequirements", JsonArray(existing))
                // Every write refreshes GeneratedAtUtc, overwriting the value in the template or
                // the file.
                put("GeneratedAtUtc", JsonPrimitive(Instant.now().toString()))
            }
        )
    }

    /**
     * A skeleton root used when the file does not yet exist: body lists empty, scalars null.
     */
    private fun newRootTemplate(): MutableMap<String, JsonElement> = mutableMapOf(
        "SchemaVersion" to JsonPrimitive(5),
        "Date" to JsonPrimitive(LocalDate.now().toString()),
        "SourcePlanFile" to JsonNull,
        "GeneratedAtUtc" to JsonPrimitive(Instant.now().toString()),
        "CalibrationRequirements" to JsonArray(emptyList()),
        "Targets" to JsonArray(emptyList()),
        "CollectedFrames" to JsonArray(emptyList()),
        "AcceptedBaselines" to JsonArray(emptyList()),
    )

    // --- atomic rewrite ---------------------------------------------------------

    private sealed class UpdateResult {
        abstract val outcome: WriteOutcome

        /** No file write — e.g. a duplicate was found; just report the outcome. */
        data class Keep(override val outcome: WriteOutcome) : UpdateResult()

        /** Rewrite the file to this [root], reporting [outcome] once written. */
        data class Write(val root: JsonObject, override val outcome: WriteOutcome) : UpdateResult()
    }

    /** Runs [updateWithRetries], reporting any exception as [WriteOutcome.Failed]. */
    private fun guardedUpdate(
        metadata: Path,
        beforeSwap: (() -> Unit)?,
        update: (JsonObject?) -> UpdateResult,
    ): WriteOutcome = try {
        updateWithRetries(metadata, beforeSwap, update)
    } catch (e: Exception) {
        // Falls back to the exception's class name, then a fixed text, so Failed always carries a
        // non-null reason.
        WriteOutcome.Failed(e.message ?: e::class.simpleName ?: "unknown error")
    }

    /**
     * Runs [update] (a read-decide-write step) under a guarded read-compare-write to
     * close the race between a concurrent writer and our updates:
     *  1. read the current bytes of the metadata file,
     *  2. run [update] on the parsed root to produce the file to write and the outcome,
     *  3. right before swapping, re-read the on-disk bytes and compare — if they changed
     *     meanwhile, another writer interleaved, so retry from a fresh read, otherwise
     *     move the temp file over the original. A [UpdateResult.Keep] result skips the
     *     write and retry entirely.
     * A writer that lands between the compare and the move is not detected.
     */
    private fun updateWithRetries(
        metadata: Path,
        beforeSwap: (() -> Unit)?,
        update: (JsonObject?) -> UpdateResult,
    ): WriteOutcome {
        repeat(MAX_RETRIES) {
            // These bytes are the baseline for the compare before the swap. They must be read
            // before update runs so that any change made during the decision is detected.
            val before = readBytes(metadata)
            val root = before?.let { parseRoot(it) }
            when (val result = update(root)) {
                is UpdateResult.Keep -> return result.outcome
                is UpdateResult.Write -> {
                    // The parent directory may not exist yet when the file is being created for
                    // the first time.
                    Files.createDirectories(metadata.parent)
                    // The temp file sits beside the target so the move stays on one filesystem and
                    // can be atomic. The random suffix keeps concurrent updaters from sharing a
                    // temp file.
                    val tmp = metadata.resolveSibling(
                        "${metadata.fileName}.${UUID.randomUUID().toString().replace("-", "")}.tmp")
                    try {
                        // The serialised text is written without a byte order mark. A reader must
                        // still accept one, because parseRoot strips it.
                        Files.writeString(tmp, json.encodeToString(JsonElement.serializer(), result.root))
                        // Runs after the temp file is complete but before the compare, so a change
                        // made here counts as a concurrent write and forces a retry.
                        beforeSwap?.invoke()
                        val current = readBytes(metadata)
                        // Swap only when the on-disk bytes are unchanged; else retry.
                        if (sameBytes(before, current)) {
                            moveAtomically(tmp, metadata)
                            return result.outcome
                        }
                    } finally {
                        // After a successful move the temp file no longer exists and this does
                        // nothing. On a mismatch or an exception it removes the leftover temp
                        // file.
                        Files.deleteIfExists(tmp)
                    }
                }
            }
        }
        // Reached only after every attempt saw the file change. Nothing has been moved over the
        // original, and guardedUpdate turns this into Failed.
        throw ConcurrentWriteException(MAX_RETRIES)
    }

    /** Retries exhausted: the file kept changing between our reads; nothing was written, so the user can safely retry. */
    private class ConcurrentWriteException(attempts: Int) : Exception(
        "calibration.metadata.json kept changing while it was being updated " +
            "(another writer \u2014 NINA \u2014 saved it $attempts times in a row); nothing was written. Try again.")

    /** Current file bytes, or null when the file does not yet exist. */
    private fun readBytes(metadata: Path): ByteArray? = try {
        /**
         * A directory or other non-regular path reads as absent. NoSuchFileException covers the
         * file disappearing between the check and the read.
         */
        if (Files.isRegularFile(metadata)) Files.readAllBytes(metadata) else null
    } catch (_: NoSuchFileException) {
        null
    }

    private fun sameBytes(a: ByteArray?, b: ByteArray?): Boolean = when {
        a != null && b != null -> a.contentEquals(b)
        // Both null means the file was absent at both reads, which counts as unchanged.
        a == null && b == null -> true
        else -> false
    }

    /** Null when the text is blank (caller builds a fresh template); throws when it is not a JSON object. */
    private fun parseRoot(bytes: ByteArray): JsonObject? {
        // A leading UTF-8 byte order mark is stripped so the JSON parser accepts the text.
        val text = bytes.toString(Charsets.UTF_8).removePrefix("\ufeff")
        // An empty or whitespace-only file is treated like a missing one, so writers start from
        // the template.
        if (text.isBlank()) return null
        return json.parseToJsonElement(text).jsonObject
    }

    /**
     * The parsed root, or null when the file is absent or blank. A file that exists but
     * does not hold a JSON object throws.
     */
    private fun readRoot(metadata: Path): JsonObject? = readBytes(metadata)?.let { parseRoot(it) }

    /**
     * Moves [tmp] over [target]. An atomic replacing move is tried first; on a filesystem
     * that rejects `ATOMIC_MOVE` it falls back to a non-atomic replacing move.
     */
    private fun moveAtomically(tmp: Path, target: Path) {
        try {
            // Any exception from the atomic attempt leads to the plain replacing move, not only an
            // unsupported atomic move.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: Exception) {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun angleDistance(a: Double, b: Double): Double {
        // Normalises the difference into [0, 360) before taking the shorter way round, so a
        // negative difference also works. For example, a = 1 and b = 359 gives (-358 % 360) =
        // -358, then +360 = 2, so the distance is 2, not 358.
        val diff = (((a - b) % 360.0) + 360.0) % 360.0
        return minOf(diff, 360.0 - diff)
    }

    /** Attempts before giving up on a race with a concurrent writer. */
    private const val MAX_RETRIES = 5
}
