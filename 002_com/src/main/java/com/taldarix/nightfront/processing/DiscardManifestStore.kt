package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json

/**
 * Reads and writes [DiscardManifest] at `<working-copy>/.nightfront-discarded.json`.
 *
 * Writes are best-effort: [recordDiscard] returns a warning line rather than throwing.
 * [readManifest] and [loadManifest] never throw.
 */
object DiscardManifestStore {
    /** Where the manifest lives for this scan-folder path. */
    fun manifestPath(path: Path): Path = path.resolve(".nightfront-discarded.json")

    /**
     * Appends [file] to the manifest. If an entry for `fileName` already exists, it is replaced.
     * Returns null on success, or a warning line on failure.
     */
    fun recordDiscard(
        path: Path,
        file: DiscardedFile,
    ): String? =
        try {
            // Goes through loadManifest, so an unreadable, malformed or other-version manifest
            // counts as empty and is overwritten with only this entry.
            val existing = loadManifest(path)
            // Replace any entry for the same fileName.
            val updated =
                existing.copy(
                    files = existing.files.filter { it.fileName != file.fileName } + file,
                )
            // Creates the scan folder if it is absent, so the write below does not fail on a
            // missing parent.
            Files.createDirectories(path)
            Files.writeString(
                manifestPath(path),
                writeCodec.encodeToString(DiscardManifest.serializer(), updated),
            )
            null
        } catch (e: Exception) {
            "could not record what ${file.fileName} belonged to: ${e.message ?: e::class.simpleName}"
        }

    /**
     * Returns the loaded [DiscardManifest], or an empty one when it is unreadable, malformed, or
     * records a schema version other than 1.
     */
    fun loadManifest(path: Path): DiscardManifest = readManifest(path) ?: DiscardManifest()

    /**
     * An empty manifest when the file does not exist; the parsed manifest when it records schema
     * version 1; otherwise null.
     */
    internal fun readManifest(path: Path): DiscardManifest? {
        val file = manifestPath(path)
        // A missing file is not an error and gives an empty manifest; a malformed one gives null.
        if (!Files.exists(file)) {
            return DiscardManifest()
        }
        // Read and parse failures become null, and so does a parsed manifest whose schemaVersion
        // is not 1.
        return runCatching {
            readCodec
                .decodeFromString(DiscardManifest.serializer(), Files.readString(file))
                .takeIf { it.schemaVersion == 1 }
        }.getOrNull()
    }

    private val writeCodec =
        Json {
            prettyPrint = true
            encodeDefaults = true
        }

    private val readCodec =
        Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
}
