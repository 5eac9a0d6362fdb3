/*
 * Keeps a list of calibration requirements, keyed by filter, rotation angle, gain and offset, in a
 * JSON metadata file inside a plans directory. Reads go through readMetadata and then
 * parseRequirements. addRequirement reads the current document and checks it with the same matches
 * rule. It appends an entry and rewrites the file only when nothing matches, leaving other
 * top-level keys of an existing document as they were. loadRequirements turns any failure into an
 * empty list, while addRequirement reports failures as an Outcome.
 */
package com.taldarix.nightfront.app

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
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

internal object CalibrationRequirements {
    /**
     * The comparison in matches is strict, so angles exactly 1.0 degree apart do not match.
     */
    private const val DEFAULT_ROTATION_TOLERANCE_DEGREES = 1.0
    /**
     * Used only when a document is created from scratch; an existing document keeps its own
     * SchemaVersion.
     */
    private const val METADATA_SCHEMA_VERSION = 5

    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    data class Requirement(
        val filter: String,
        val rotationAngleDeg: Double,
        val gain: Int,
        val offset: Int,
        val readoutMode: Int?,
        val dateAdded: String?,
        val flatsCompletedDate: String?,
    ) {
        /**
         * A blank string counts as not completed, the same as null.
         */
        fun hasFlatsCompletedDate(): Boolean = !flatsCompletedDate.isNullOrBlank()
    }

    sealed class Outcome {
        data class Added(val path: Path) : Outcome()
        data class AlreadyQueued(val existing: Requirement) : Outcome()
        data class Failed(val reason: String) : Outcome()
    }

    fun metadataPath(plansDirectory: Path): Path =
        plansDirectory.resolve("calibration.metadata.json")

    /**
     * A missing file, a blank file and any read or parse error all give an empty list, so callers
     * cannot tell an absent file from an unreadable one.
     */
    fun loadRequirements(plansDirectory: Path): List<Requirement> {
        return try {
            val root = readMetadata(metadataPath(plansDirectory)) ?: return emptyList()
            parseRequirements(root)
        } catch (ignored: Throwable) {
            emptyList()
        }
    }

    /**
     * Only the query filter is trimmed. Angles wrap around, so a stored 359.6 and a queried 0.2
     * are 0.6 apart and match. Gain and offset must be equal.
     */
    fun matches(
        requirement: Requirement,
        filter: String,
        rotationAngleDeg: Double,
        gain: Int,
        offset: Int,
    ): Boolean =
        requirement.filter.equals(filter.trim(), ignoreCase = true) &&
            angularDistance(requirement.rotationAngleDeg, rotationAngleDeg) < DEFAULT_ROTATION_TOLERANCE_DEGREES &&
            requirement.gain == gain &&
            requirement.offset == offset

    fun addRequirement(
        plansDirectory: Path,
        filter: String,
        rotationAngleDeg: Double,
        gain: Int,
        offset: Int,
    ): Outcome {
        val path = metadataPath(plansDirectory)
        return try {
            // An existing root object is copied into a mutable map, so unknown keys survive the
            // rewrite. A missing or blank file starts from the default document instead.
            val root = readMetadata(path)?.toMutableMap() ?: defaultMetadata()
            val parsed = parseRequirements(JsonObject(root))
            // The first match wins. A stored entry with no readable gain is parsed as -1, so it
            // matches only a query for gain -1.
            val existing = parsed.firstOrNull {
                matches(it, filter, rotationAngleDeg, gain, offset)
            }
            if (existing != null) {
                Outcome.AlreadyQueued(existing)
            } else {
                // If the key holds something other than an array, it is replaced by a new array
                // holding only the new entry.
                val requirements = (root["CalibrationRequirements"] as? JsonArray)?.toMutableList()
                    ?: mutableListOf()
                requirements.add(
                    JsonObject(
                        mapOf(
                            "Id" to JsonPrimitive(UUID.randomUUID().toString()),
                            "Filter" to JsonPrimitive(filter.trim()),
                            "RotationAngle" to JsonPrimitive(rotationAngleDeg),
                            "Gain" to JsonPrimitive(gain),
                            "Offset" to JsonPrimitive(offset),
                            "DateAdded" to JsonPrimitive(OffsetDateTime.now().toString()),
                            "FlatsCompletedDate" to JsonNull,
                            "Claimed" to JsonPrimitive(false),
                        ),
                    ),
                )
                // The file is written only on this path, so an AlreadyQueued result leaves it
                // untouched.
                root["CalibrationRequirements"] = JsonArray(requirements)
                root["GeneratedAtUtc"] = JsonPrimitive(Instant.now().toString())
                writeMetadata(path, JsonObject(root))
                Outcome.Added(path)
            }
        } catch (ex: Exception) {
            // Catches Exception, not Throwable as loadRequirements does. The reason falls back to
            // the class name when the exception has no message.
            Outcome.Failed(ex.message ?: ex::class.simpleName ?: "unknown error")
        }
    }

    private fun readMetadata(path: Path): JsonObject? {
        if (!Files.isRegularFile(path)) {
            return null
        }
        val text = Files.readString(path)
        if (text.isBlank()) {
            return null
        }
        // jsonObject throws when the root is not an object; both public callers catch this.
        return json.parseToJsonElement(text).jsonObject
    }

    private fun defaultMetadata(): MutableMap<String, JsonElement> =
        mutableMapOf(
            "SchemaVersion" to JsonPrimitive(METADATA_SCHEMA_VERSION),
            "Date" to JsonPrimitive(LocalDate.now().toString()),
            "SourcePlanFile" to JsonNull,
            "GeneratedAtUtc" to JsonPrimitive(Instant.now().toString()),
            "CalibrationRequirements" to JsonArray(emptyList()),
            "Targets" to JsonArray(emptyList()),
            "CollectedFrames" to JsonArray(emptyList()),
            "AcceptedBaselines" to JsonArray(emptyList()),
        )

    // Entries that are not objects or lack a filter are skipped.
    private fun parseRequirements(root: JsonObject): List<Requirement> =
        ((root["CalibrationRequirements"] as? JsonArray) ?: JsonArray(emptyList())).mapNotNull { item ->
            val obj = item as? JsonObject ?: return@mapNotNull null
            // A missing angle becomes 0.0 and a missing gain or offset becomes -1. A JSON null
            // Filter gives null content, so that entry is skipped.
            Requirement(
                filter = obj["Filter"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                rotationAngleDeg = obj["RotationAngle"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                gain = obj["Gain"]?.jsonPrimitive?.intOrNull ?: -1,
                offset = obj["Offset"]?.jsonPrimitive?.intOrNull ?: -1,
                readoutMode = obj["ReadoutMode"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.intOrNull,
                dateAdded = obj["DateAdded"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull,
                flatsCompletedDate = obj["FlatsCompletedDate"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull,
            )
        }

    // Writes to a sibling temp file, then moves it over the target (atomically when supported).
    private fun writeMetadata(path: Path, root: JsonObject) {
        // Creates the plans directory if it does not exist yet.
        Files.createDirectories(path.parent)
        // The temp name is fixed, for example calibration.metadata.json.tmp, and is overwritten on
        // each write.
        val temp = path.resolveSibling("${path.fileName}.tmp")
        Files.writeString(temp, json.encodeToString(JsonElement.serializer(), root))
        try {
            // If the atomic move throws, a plain replacing move is tried once; any failure there
            // goes to the caller.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (ignored: Exception) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    // Smallest angle between two rotation angles, in degrees (0..180).
    private fun angularDistance(left: Double, right: Double): Double {
        // Kotlin's % keeps the sign of the dividend, hence the +360. For example, left 10 and
        // right 350 give -340, then 20, then 20, and min(20, 340) is 20.
        val delta = ((left - right) % 360.0 + 360.0) % 360.0
        return minOf(delta, 360.0 - delta)
    }
}
