package com.taldarix.nightfront.processing

import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/**
 * Reads and updates the `.nightfront-blink-rejected.json` manifest kept in a folder.
 *
 * Invariants:
 * - Every method touches the filesystem, so call them from a background dispatcher.
 * - Reading is deliberately lenient (ignores unknown keys). Writing uses a separate
 *   instance that also encodes default values, so every property declared on the type
 *   reaches the file.
 * - This type persists only. It does not decide which frames are rejected, and it does
 *   not move frames. The caller says which frame was rejected and why.
 */
object BlinkRejectionStore {

    /**
     * encodeDefaults writes properties still at their default value; without it they would be left
     * out of the file.
     */
    private val prettyJson = Json {
        prettyPrint = true
        encodeDefaults = true
    }
    /**
     * ignoreUnknownKeys lets a file with extra keys still parse, and isLenient accepts relaxed
     * JSON syntax, so fewer files come back Unreadable.
     */
    private val lenientJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun rejectionFile(directory: Path): Path =
        directory.resolve(".nightfront-blink-rejected.json")

    /** Loads the manifest, with one outcome per cause: absent, parsed, or unreadable. */
    fun readManifest(directory: Path): ManifestLoadResult {
        val file = rejectionFile(directory)
        if (!Files.exists(file)) {
            return ManifestLoadResult.Absent
        }
        // Any read or decode failure is turned into Unreadable rather than thrown to the caller.
        val parsed = runCatching {
            lenientJson.decodeFromString(BlinkRejectionManifest.serializer(), Files.readString(file))
        }
            .getOrElse { error ->
                return ManifestLoadResult.Unreadable("it could not be parsed (${error.message ?: error::class.simpleName})")
            }
        // Only schema version 1 is accepted. Any other version is reported Unreadable, so
        // recordRejection moves the file aside instead of overwriting it.
        if (parsed.schemaVersion != 1) {
            return ManifestLoadResult.Unreadable(
                "it is schema version ${parsed.schemaVersion} and this build writes 1",
            )
        }
        return ManifestLoadResult.Ok(parsed)
    }

    /**
     * Records [rejection] in the manifest, replacing any earlier entry for the same file.
     * Returns a warning to show, or null when there is nothing to report.
     */
    fun recordRejection(directory: Path, rejection: BlinkRejection): String? {
        var movedAside: Path? = null
        val existing: BlinkRejectionManifest = when (val loaded = readManifest(directory)) {
            is ManifestLoadResult.Ok -> loaded.manifest
            ManifestLoadResult.Absent -> BlinkRejectionManifest()
            is ManifestLoadResult.Unreadable -> {
                // Recover, but never by destroying data we could not read: move the file
                // aside, keep it for a person to look at, and start empty.
                val movedTo = runCatching { moveUnreadableAside(directory) }.getOrElse {
                    // This return leaves recordRejection early, so the manifest is neither written
                    // nor replaced.
                    return "the blink record in $directory could not be read (${loaded.why}) and could not be moved aside either, " +
                        "so it was left untouched and ${rejection.fileName}'s rejection is not recorded in it — the frame itself was moved to rejected\\"
                }
                movedAside = movedTo
                BlinkRejectionManifest()
            }
        }
        // Re-marking an already-rejected frame replaces its entry rather than stacking
        // duplicates.
        val rejections = existing.rejected
            .filterNot { it.fileName == rejection.fileName }
            .plus(rejection)
        val updated = existing.copy(rejected = rejections)

        // Write failures come back as a warning, never as an exception. If the file was moved
        // aside but the write then fails, only the write failure is reported.
        return try {
            Files.createDirectories(directory)
            Files.writeString(rejectionFile(directory), prettyJson.encodeToString(BlinkRejectionManifest.serializer(), updated))
            // Null on success unless a file had to be moved aside.
            movedAside?.let {
                "the existing blink record in $directory could not be read, so it was kept as ${it.fileName} and a new one was started"
            }
        } catch (error: Exception) {
            "could not record that ${rejection.fileName} was rejected at blink: ${error.message ?: error::class.simpleName}"
        }
    }

    /** The outcome of reading the manifest. */
    sealed interface ManifestLoadResult {
        data object Absent : ManifestLoadResult

        data class Ok(val manifest: BlinkRejectionManifest) : ManifestLoadResult

        data class Unreadable(val why: String) : ManifestLoadResult
    }

    /**
     * Renames an unreadable manifest out of the way, to a name that cannot collide with
     * the live manifest or with an earlier recovery.
     */
    private fun moveUnreadableAside(directory: Path): Path {
        // Instant.toString gives ISO-8601 text containing colons, which some filesystems reject in
        // file names.
        val stamp = Instant.now().toString().replace(':', '-')
        fun candidate(suffix: String): Path =
            directory.resolve(".nightfront-blink-rejected.json.$stamp$suffix")
        var target = candidate(".unreadable")
        var attempt = 1
        // Taken names are skipped with a numbered suffix starting at 2, such as ".2.unreadable".
        while (Files.exists(target)) {
            attempt += 1
            target = candidate(".$attempt.unreadable")
        }
        Files.move(rejectionFile(directory), target)
        return target
    }

    /** Renders an instant the way rejections are persisted, so callers can reuse it. */
    fun formatInstant(instant: Instant): String = instant.toString()

}
