/*
 * Keeps a JSON sidecar in the transit root that records, for each transit copy, its size and mtime
 * and the drive-relative source it was copied from, with that source's size and mtime. Callers use
 * it to tell whether a copy is still fresh and still tied to that source. load reads the sidecar,
 * withEntry and withoutEntry return changed copies, and save writes one back. Entry names are
 * matched case-insensitively throughout.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString

/** Ownership/freshness sidecar for transit copies. */
@Serializable
data class TransitFitsManifest(
    val version: Int = 3,
    val files: List<Entry> = emptyList(),
) {
    @Serializable
    data class Entry(
        val name: String,
        val size: Long,
        /** Drive-relative source this transit copy was minted from. */
        val from: String? = null,
        /** Transit file mtime recorded for this entry. */
        val mtimeMillis: Long? = null,
        /** Source size/mtime when the transit copy was minted. */
        val fromSize: Long? = null,
        val fromMtimeMillis: Long? = null,
    )

    sealed class LoadResult {
        data class Ok(val manifest: TransitFitsManifest) : LoadResult()
        data class Unreadable(val reason: String) : LoadResult()
    }

    /**
     * lastOrNull makes the most recently appended match win, which is where withEntry puts
     * replacements.
     */
    fun findEntry(name: String): Entry? =
        files.lastOrNull { it.name.equals(name, ignoreCase = true) }

    /**
     * The non-null mtimeMillis check matters because a failed mtimeOf lookup returns null, and
     * null == null would otherwise count as current; a missing entry yields null, which the
     * trailing == true turns into false.
     */
    fun isCurrent(
        path: Path,
        sizeOf: (Path) -> Long? = Companion::sizeOrNull,
        mtimeOf: (Path) -> Long? = Companion::mtimeOrNull,
    ): Boolean =
        findEntry(path.fileName.toString())?.let { entry ->
            entry.mtimeMillis != null &&
                sizeOf(path) == entry.size &&
                mtimeOf(path) == entry.mtimeMillis
        } == true

    /**
     * True only when [path] is current AND was minted from [expectedSource]
     * and that source file's size/mtime still match what the manifest
     * recorded.
     */
    fun isCopyCurrent(
        path: Path,
        expectedSource: Path,
        drivePath: Path,
        sizeOf: (Path) -> Long? = Companion::sizeOrNull,
        mtimeOf: (Path) -> Long? = Companion::mtimeOrNull,
    ): Boolean {
        // The copy must pass the plain freshness test first, so a stale transit file fails even
        // when its source is unchanged.
        if (!isCurrent(path, sizeOf, mtimeOf)) return false
        val entry = findEntry(path.fileName.toString()) ?: return false
        val fromPath = entry.from ?: return false
        val fromSize = entry.fromSize ?: return false
        val fromMtime = entry.fromMtimeMillis ?: return false
        // Resolving the stored string can throw on a malformed path, and any throw counts as a
        // source mismatch; e.g. drivePath /mnt/d with from "lights/a.fits" must normalize to the
        // same absolute path as expectedSource.
        val recordedSource = runCatching {
            drivePath.resolve(fromPath).toAbsolutePath().normalize() ==
                expectedSource.toAbsolutePath().normalize()
        }.getOrDefault(false)
        return recordedSource && sizeOf(expectedSource) == fromSize && mtimeOf(expectedSource) == fromMtime
    }

    /**
     * Removes every entry whose name matches ignoring case and appends the new one, so "A.FITS" is
     * replaced by "a.fits"; the version is always reset to 3.
     */
    fun withEntry(entry: Entry): TransitFitsManifest =
        copy(version = 3, files = files.filterNot { it.name.equals(entry.name, ignoreCase = true) } + entry)

    fun withoutEntry(name: String): TransitFitsManifest =
        copy(files = files.filterNot { it.name.equals(name, ignoreCase = true) })

    companion object {
        // Unknown keys are tolerated when reading, while defaults and nulls are always written, so
        // each saved entry lists every field.
        private val json = Json {
            encodeDefaults = true
            ignoreUnknownKeys = true
            prettyPrint = true
            explicitNulls = true
        }

        fun manifestPath(transitRoot: Path): Path =
            transitRoot.resolve(".nightfront-fits.json")

        /**
         * Drive-relative display path of [path] under [driveRoot], or the
         * absolute path otherwise.
         */
        fun displayPath(path: Path, driveRoot: Path): String {
            val normalizedPath = path.toAbsolutePath().normalize()
            val normalizedRoot = driveRoot.toAbsolutePath().normalize()
            // For root /mnt/d and path /mnt/d/x/y.fits this gives "x/y.fits" with forward slashes;
            // the root itself falls to the absolute branch rather than an empty string.
            return if (normalizedPath.startsWith(normalizedRoot) && normalizedPath != normalizedRoot) {
                normalizedRoot.relativize(normalizedPath).invariantSeparatorsPathString
            } else {
                normalizedPath.toString()
            }
        }

        fun sizeOrNull(path: Path): Long? =
            runCatching { Files.size(path) }.getOrNull()

        fun mtimeOrNull(path: Path): Long? =
            runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrNull()

        fun load(transitRoot: Path): LoadResult {
            val manifestPath = manifestPath(transitRoot)
            // A missing sidecar is not an error and loads as an empty version-3 manifest; links
            // are not followed here.
            if (!Files.exists(manifestPath, LinkOption.NOFOLLOW_LINKS)) return LoadResult.Ok(TransitFitsManifest())
            // A directory or symlink at the sidecar path is rejected instead of being read.
            if (!Files.isRegularFile(manifestPath, LinkOption.NOFOLLOW_LINKS)) {
                return LoadResult.Unreadable("it is not a plain file")
            }
            return try {
                LoadResult.Ok(json.decodeFromString(serializer(), Files.readString(manifestPath)))
            } catch (e: Exception) {
                // First line of the message, capped, else the exception's class name.
                val reason = e.message?.lineSequence()?.firstOrNull()?.take(120)
                    ?: e::class.simpleName
                    ?: "unreadable"
                LoadResult.Unreadable(reason)
            }
        }

        // Returns whatever RigIndexStore.writeText returns for the encoded manifest.
        fun save(transitRoot: Path, manifest: TransitFitsManifest): String? =
            RigIndexStore.writeText(manifestPath(transitRoot), json.encodeToString(serializer(), manifest))
    }
}
