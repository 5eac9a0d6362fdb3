package com.taldarix.nightfront.move

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * An opened move bundle: a zip whose manifest and preferences are
 * read straight from the archive, and whose trees are streamed to
 * disk one entry at a time, never unzipped whole.
 */
public class MoveBundle private constructor(
    private val file: Path,
    private val zip: ZipFile,
    public val manifest: MoveManifest,
    public val entryNames: List<String>,
) : AutoCloseable {

    /** Reads one entry, or null when the bundle has none. */
    public fun readEntry(name: String): ByteArray? {
        // A missing name gives null here rather than an exception.
        val entry = zip.getEntry(name) ?: return null
        // The whole entry is held in memory; trees go through restoreTree instead.
        return zip.getInputStream(entry).use { it.readBytes() }
    }

    /** prefs/preferences.json parsed, or null when the bundle
     *  carries none. */
    public fun readPreferences(): JsonObject? =
        readEntry("prefs/preferences.json")?.let { ConfigSanitizer.parseJsonObject(it) }

    /** home/sites.json as raw bytes, or null when absent. */
    public fun readSites(): ByteArray? = readEntry("home/sites.json")

    /** The names of the Blink drafts riding in the bundle. */
    public fun listDrafts(): List<String> =
        entryNames
            .filter { it.startsWith("home/blink-drafts/") && !it.endsWith("/") }
            .map { it.removePrefix("home/blink-drafts/") }
            .filter { '/' !in it }

    /**
     * Streams the entries under [prefix] into [path], one entry at a
     * time — never the whole tree in memory. The target must be
     * missing or an empty folder.
     *
     * Every name is resolved through `BundleEntryPaths.resolveEntry`
     * and the whole tree is checked *before* the first byte lands on
     * disk, so a crafted name stops the restore, not just its entry.
     */
    public fun restoreTree(prefix: String, path: Path): RestoreResult {
        // Without the trailing slash, "home/a" would also match entries under "home/ab/".
        require(prefix.endsWith("/")) { "a tree prefix ends with /" }
        // The same normalized root is passed to every resolveEntry call below.
        val target = path.toAbsolutePath().normalize()
        // A missing target is accepted; it is created only after the whole plan passes.
        if (Files.exists(target)) {
            if (!Files.isDirectory(target)) return RestoreResult.Refused("$target is a file, not a folder.")
            // Files.list holds an open directory handle, so the stream is closed by use.
            if (Files.list(target).use { it.findAny().isPresent }) return RestoreResult.Refused(
                "$target is not empty. Restore into a new or empty folder.",
            )
        }
        // Resolve every name before writing the first byte.
        val plan = try {
            // The entry equal to the prefix itself is skipped. For prefix "home/", the entry
            // "home/" is dropped and "home/a.txt" is resolved as "a.txt".
            entryNames
                .filter { it.startsWith(prefix) && it.length > prefix.length }
                .map { it to BundleEntryPaths.resolveEntry(target, it.removePrefix(prefix)) }
        } catch (e: BundleEntryPaths.UnsafeBundleEntryException) {
            // The exception's name is relative to the prefix, so the prefix is put back for the
            // message.
            return RestoreResult.Refused(
                "The bundle holds an unsafe entry, \"$prefix${e.entryName}\" (${e.reason}). Nothing was restored.",
            )
        }
        // Only file entries are counted, not folder entries.
        var files = 0
        var bytes = 0L
        try {
            // The target is created here, after planning, so a refused plan leaves no folder
            // behind.
            Files.createDirectories(target)
            for ((name, dest) in plan) {
                // Zip folder entries end with "/" and only create folders.
                if (name.endsWith("/")) {
                    Files.createDirectories(dest)
                    continue
                }
                // Parents are made for each file because the zip need not list a folder entry
                // before its files.
                dest.parent?.let { Files.createDirectories(it) }
                // Files.copy without options throws if dest exists, so a duplicate name ends the
                // restore as Failed.
                zip.getInputStream(zip.getEntry(name)).use { input ->
                    bytes += Files.copy(input, dest)
                }
                // The count rises only after a copy completes, so a file that stopped midway is
                // not counted.
                files += 1
            }
        } catch (e: Exception) {
            // Reports how many files were written before the stop.
            return RestoreResult.Failed(
                "Restoring into $target stopped (${e.message ?: e.javaClass.simpleName}); " +
                    "$files files were written.",
            )
        }
        return RestoreResult.Written(files, bytes)
    }

    /** The outcome of a restore-into-an-empty-folder call. */
    public sealed interface RestoreResult {
        /**
         * Being a data class field, bytes still takes part in equals and toString.
         */
        public data class Written(public val files: Int, private val bytes: Long) : RestoreResult
        /** Refused before anything was written — an occupied or
         *  unusable target, or an unsafe bundle name. */
        public data class Refused(public val reason: String) : RestoreResult
        /** Stopped midway; [reason] says how many files were written. */
        public data class Failed(public val reason: String) : RestoreResult
    }

    /**
     * Streams from readEntry and restoreTree need the zip open, so nothing is read after this.
     */
    override fun close() {
        zip.close()
    }

    /** The outcome of opening a bundle for import. */
    public sealed interface OpenResult {
        public data class Ok(public val bundle: MoveBundle) : OpenResult

        /** Refused cleanly, with the reason to show. */
        public data class Refused(public val reason: String) : OpenResult
    }

    public companion object {
        /**
         * Opens [path] and reads its manifest, refusing a newer
         * bundle format than [maxFormat] and any archive that is
         * not a move bundle.
         *
         * Every entry name is validated *before* anything is read or
         * extracted.
         */
        public fun open(
            path: Path,
            maxFormat: Int = 1,
        ): OpenResult {
            // ZipFile reads the central directory on open, so a non-zip file fails here with an
            // IOException.
            val file = try {
                ZipFile(path.toFile())
            } catch (e: IOException) {
                return OpenResult.Refused(
                    "${path.fileName} could not be opened as a zip file (${e.message ?: e.javaClass.simpleName}).",
                )
            }
            return try {
                // The names are kept so later lookups never rescan the archive.
                val names = file.entries().asSequence().map { it.name }.toList()
                // Stops at the first unsafe name; validateEntryName gives null for a safe name,
                // else the reason shown.
                val unsafe = names.firstNotNullOfOrNull { name ->
                    BundleEntryPaths.validateEntryName(name)?.let { name to it }
                }
                if (unsafe != null) {
                    // Every refusal closes the zip itself, since only Ok hands the zip on.
                    file.close()
                    return OpenResult.Refused(
                        "${path.fileName} holds an unsafe entry, \"${unsafe.first}\" (${unsafe.second}). " +
                            "Nothing was imported.",
                    )
                }
                val entry = file.getEntry("manifest.json")
                if (entry == null) {
                    file.close()
                    return OpenResult.Refused(
                        "${path.fileName} is not a NightFront move bundle (it has no manifest.json).",
                    )
                }
                val json = ConfigSanitizer.parseJsonObject(file.getInputStream(entry).use { it.readBytes() })
                if (json == null) {
                    file.close()
                    return OpenResult.Refused(
                        "${path.fileName}'s manifest.json could not be read.",
                    )
                }
                val format =
                    (json["formatVersion"] as? JsonPrimitive)?.intOrNull
                if (format == null) {
                    file.close()
                    return OpenResult.Refused(
                        "${path.fileName}'s manifest.json names no format version.",
                    )
                }
                // With maxFormat 1, format 2 is refused while format 1 or 0 opens.
                if (format > maxFormat) {
                    // A newer bundle format is refused, naming the
                    // version that wrote it.
                    val writer =
                        (json["appVersion"] as? JsonPrimitive)?.content ?: "a newer version"
                    file.close()
                    return OpenResult.Refused(
                        "${path.fileName} was written by NightFront $writer (bundle format $format); " +
                            "this NightFront reads bundle format $maxFormat and older. " +
                            "Update NightFront, then import it again.",
                    )
                }
                // The bundle now owns the zip; the caller closes it through close().
                OpenResult.Ok(
                    MoveBundle(
                        file = path,
                        zip = file,
                        manifest = MoveSupport.prefsJson
                            .decodeFromJsonElement(MoveManifest.serializer(), json),
                        entryNames = names,
                    ),
                )
            } catch (e: Exception) {
                // A close failure here must not replace the refusal reason.
                runCatching { file.close() }
                OpenResult.Refused(
                    "${path.fileName} could not be read (${e.message ?: e.javaClass.simpleName}).",
                )
            }
        }
    }
}
