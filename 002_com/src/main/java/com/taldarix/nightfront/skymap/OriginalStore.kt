package com.taldarix.nightfront.skymap

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * The archived original image files under a gallery directory's `originals/`
 * subdirectory, validated against the `archived` record in each entry.
 *
 * Paths built from an ID are validated: the ID and extension must match the
 * codec's patterns and the resolved path must be a direct child of
 * `originals/`.
 */
class OriginalStore(galleryRoot: Path) {

    /**
     * Normalizing here keeps the startsWith and parent comparisons consistent with the normalized
     * resolved paths.
     */
    private val galleryRoot: Path = galleryRoot.toAbsolutePath().normalize()
    private val originalsDir: Path = this.galleryRoot.resolve("originals")

    /**
     * The on-disk file for an ID/extension pair, or null when the pair would not
     * resolve to a direct child of `originals/`. The extension must be 1–10
     * lowercase letters or digits; a null extension means a file named by the
     * ID alone.
     */
    fun resolveFile(id: String, extension: String?): Path? {
        if (!GalleryStore.isUuid(id)) return null
        // A valid extension cannot contain dots or separators, so "tar.gz" or "../x" is rejected.
        if (extension != null && !OriginalFileUtils.isValidId(extension)) return null
        val fileName = if (extension == null) id.lowercase() else "${id.lowercase()}.$extension"
        val resolved = originalsDir.resolve(fileName).normalize()
        // The ID and extension are already validated; the containment checks
        // are a second guard against escaping originals/.
        return if (resolved.startsWith(originalsDir) &&
            resolved.parent == originalsDir &&
            resolved.startsWith(galleryRoot)) {
            resolved
        } else {
            null
        }
    }

    /**
     * The on-disk file a given entry's `archived` record names, or null when
     * the record is absent or its path is not `originals/<lowercased id>` with
     * an optional extension.
     */
    fun resolveEntryFile(entry: GalleryEntry): Path? {
        val archived = entry.archived ?: return null
        val name = archived.file.substringAfterLast('/')
        // Rejects records with extra directory segments, such as "originals/sub/abc", and records
        // outside originals/.
        if (archived.file != "originals/$name") return null
        // The record's file name uses the lowercased ID.
        val id = entry.id.lowercase()
        val extension: String? = when {
            name == id -> null
            // Example: ID "abc" with name "abc.jpg" gives extension "jpg".
            name.startsWith("$id.") -> name.removePrefix("$id.")
            else -> return null
        }
        // Passes the pair back through resolveFile so the same ID, extension and containment
        // checks apply.
        return resolveFile(entry.id, extension)
    }

    /**
     * The lowercased IDs referenced by a gallery.json payload — entry IDs plus
     * the names of kept elements — or null when the bytes don't parse.
     */
    private fun referencedIds(bytes: ByteArray): Set<String>? {
        if (!GalleryStore.isLoadable(bytes)) return null
        val parsed = GalleryStore.readIndex(bytes)
        return parsed.state.entries.map { it.id.lowercase() }.toSet() +
            parsed.state.unreadable.mapNotNull { GalleryStore.idOf(it.element)?.lowercase() }
    }

    private val verifiedCache = ConcurrentHashMap<OriginalKey, Boolean>()

    /**
     * Callback fired immediately before a prune path re-reads gallery.json
     * for its final orphan decision.
     */
    internal var verifyListener: ((Path) -> Unit)? = null

    /**
     * Reads a file's creation time; prune skips files created within the
     * grace period.
     */
    internal var timestampProvider: (Path) -> Instant? = { OriginalFileUtils.readCreationTime(it) }

    /**
     * The on-disk original for an entry when its size matches the archived
     * record and both its link fingerprint and its SHA-256 digest match.
     * Results are cached by ID, digest, size, modification time and link
     * fingerprint.
     */
    fun verifiedPath(entry: GalleryEntry): Path? {
        val (path, key) = entryKeyFor(entry) ?: return null
        val cached = verifiedCache[key]
        // A cached false returns null without rehashing; a file rewritten with a different size or
        // modification time gets a new key and is hashed again.
        if (cached != null) return path.takeIf { cached }
        val verification = try {
            // && short-circuits, so the file is hashed only when the fingerprint matches.
            OriginalFileUtils.sha256Of(path) == key.linkFingerprint &&
                OriginalFileUtils.sha256Of(path) == key.sha256
        } catch (_: IOException) {
            // I/O failures are not cached, so a later call retries.
            return null
        }
        verifiedCache[key] = verification
        return path.takeIf { verification }
    }

    /** A cached positive verification, without reopening or hashing the file. */
    fun cachedVerifiedPath(entry: GalleryEntry): Path? {
        val (path, key) = entryKeyFor(entry) ?: return null
        // A missing cache entry and a cached false both give null.
        return path.takeIf { verifiedCache[key] == true }
    }

    private fun entryKeyFor(entry: GalleryEntry): Pair<Path, OriginalKey>? {
        val archived = entry.archived ?: return null
        val upstream = entry.original ?: return null
        val path = resolveEntryFile(entry) ?: return null
        return try {
            if (!Files.isRegularFile(path)) return null
            val size = Files.size(path)
            // A size mismatch rejects the file before any hashing.
            if (size != archived.bytes) return null
            path to OriginalKey(
                id = entry.id,
                sha256 = archived.sha256,
                bytes = size,
                modifiedMillis = Files.getLastModifiedTime(path).toMillis(),
                linkFingerprint = upstream.fingerprint,
            )
        } catch (_: IOException) {
            null
        }
    }

    private data class OriginalKey(
        val id: String,
        val sha256: String,
        val bytes: Long,
        val modifiedMillis: Long,
        val linkFingerprint: String,
    )

    /**
     * All files in `originals/` for an ID, regardless of whether `gallery.json`
     * references them.
     */
    fun listFilesFor(id: String): List<Path> {
        if (!GalleryStore.isUuid(id)) return emptyList()
        if (!originalsDir.isDirectory()) return emptyList()
        val prefix = id.lowercase()
        return runCatching {
            originalsDir.listDirectoryEntries().filter { path ->
                val fileName = path.name.lowercase()
                (fileName == prefix || fileName.startsWith("$prefix.")) &&
                    path.normalize().parent == originalsDir &&
                    Files.isRegularFile(path)
            }
        }.getOrDefault(emptyList())
    }

    /** Deletes every original for an ID. Returns false when any deletion failed. */
    fun deleteFilesFor(id: String): Boolean {
        var allDeleted = true
        for (file in listFilesFor(id)) {
            // Only exceptions count as failures; a file already gone makes deleteIfExists return
            // false, which still counts as deleted.
            val deleted = runCatching { Files.deleteIfExists(file) }
            if (deleted.isFailure) allDeleted = false
        }
        return allDeleted
    }

    /** Total bytes used by `originals/`. */
    fun sizeOfOriginals(): Long {
        if (!originalsDir.isDirectory()) return 0L
        return runCatching {
            // Unlike the other methods, this walks subdirectories too. An unreadable size counts
            // as 0, and a failed walk returns 0.
            Files.walk(originalsDir).use { stream ->
                stream.filter { Files.isRegularFile(it) }
                    .mapToLong { runCatching { Files.size(it) }.getOrDefault(0L) }
                    .sum()
            }
        }.getOrDefault(0L)
    }

    /**
     * Removes regular files whose name contains `.tmp-` and that were last
     * modified before `now - maxAge`. Returns the deleted paths.
     */
    fun deleteStaleTempFiles(
        now: Instant = Instant.now(),
        maxAge: Duration = ZoomPackManager.defaultMaxAge,
    ): List<Path> {
        if (!originalsDir.isDirectory()) return emptyList()
        val cutoff = now.minus(maxAge)
        // A failed listing yields nothing to delete; deletion runs only after the age check
        // passes.
        val entries = runCatching { originalsDir.listDirectoryEntries() }.getOrDefault(emptyList())
        return entries.filter { path ->
            path.name.contains(".tmp-") &&
                Files.isRegularFile(path) &&
                runCatching {
                    Files.getLastModifiedTime(path).toInstant().isBefore(cutoff)
                }.getOrDefault(false) &&
                runCatching { Files.deleteIfExists(path) }.getOrDefault(false)
        }
    }

    /**
     * Removes original files with a valid ID that `gallery.json` does not
     * reference. Returns the deleted paths. A missing or unparsable
     * gallery.json prunes nothing.
     *
     * A file is removed only when it was last modified before both `now` and
     * gallery.json's own modification time, minus [maxAge]; when it was not
     * created within [maxAge] of `now`; and when a fresh read of gallery.json
     * still does not reference it.
     */
    fun pruneUnreferenced(
        now: Instant = Instant.now(),
        maxAge: Duration = ZoomPackManager.defaultMaxAge,
    ): List<Path> {
        if (!originalsDir.isDirectory()) return emptyList()
        val galleryJson = galleryRoot.resolve("gallery.json")
        val bytes: ByteArray
        val renamedAt: Instant
        try {
            if (!Files.isRegularFile(galleryJson)) return emptyList()
            bytes = Files.readAllBytes(galleryJson)
            renamedAt = Files.getLastModifiedTime(galleryJson).toInstant()
        } catch (_: IOException) {
            return emptyList()
        }
        // Unparsable bytes mean nothing is pruned.
        val referenced = referencedIds(bytes) ?: return emptyList()
        // A gallery.json timestamp in the future does not extend the grace period.
        val manifestTimestamp = minOf(now, renamedAt).minus(maxAge)
        val cutoff = now.minus(maxAge)
        val entries = runCatching { originalsDir.listDirectoryEntries() }.getOrDefault(emptyList())
        // The && chain runs cheap checks first, then the re-read, and deletes last; only files
        // whose deletion returned true are in the result.
        return entries.filter { file ->
            val id = file.name.lowercase().substringBefore('.')
            // Temp files are left to deleteStaleTempFiles.
            !file.name.contains(".tmp-") &&
                GalleryStore.isUuid(id) &&
                id !in referenced &&
                file.normalize().parent == originalsDir &&
                Files.isRegularFile(file) &&
                runCatching {
                    Files.getLastModifiedTime(file)
                        .toInstant()
                        .isBefore(manifestTimestamp)
                }.getOrDefault(false) &&
                runCatching {
                    // A null creation time does not block deletion, but an exception from the
                    // provider keeps the file.
                    val created = timestampProvider(file)
                    !(created != null && created.isAfter(cutoff))
                }.getOrDefault(false) &&
                isUnreferencedBy(galleryJson, id, file) &&
                runCatching { Files.deleteIfExists(file) }.getOrDefault(false)
        }
    }

    private fun isUnreferencedBy(galleryJson: Path, id: String, file: Path): Boolean {
        // The listener runs before the re-read, so anything it changes in gallery.json is seen by
        // the final decision.
        verifyListener?.invoke(file)
        val bytes = try {
            Files.readAllBytes(galleryJson)
        } catch (_: IOException) {
            // If the re-read fails, the file is kept rather than deleted.
            return false
        }
        val referenced = referencedIds(bytes) ?: return false
        return id !in referenced
    }

    /** File-name and digest helpers. */
    companion object OriginalFileUtils {
        /**
         * Streams [file] through SHA-256 in 64 KiB chunks and returns the
         * lowercase hex digest.
         */
        fun sha256Of(file: Path): String {
            val digest = MessageDigest.getInstance("SHA-256")
            DigestInputStream(Files.newInputStream(file), digest).use { stream ->
                val buffer = ByteArray(64 * 1024)
                // The loop body is empty because every read updates the digest.
                while (stream.read(buffer) >= 0) {
                    // reading drives the digest; bytes are accumulated internally
                }
            }
            return digest.digest().toHex()
        }

        /**
         * %02x formats a negative byte as its unsigned value, so -1 becomes "ff".
         */
        fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it) }

        /** Whether a token is 1–10 lowercase ASCII letters or digits. */
        fun isValidId(token: String): Boolean =
            token.length in 1..10 && token.all { it in 'a'..'z' || it in '0'..'9' }

        /** Extracts a codec-valid extension from a filename, or null when absent/invalid. */
        fun extensionOf(fileName: String): String? {
            val extension = fileName.substringAfterLast('.', "").lowercase()
            // Example: "photo.JPG" gives "jpg"; a name without a dot gives null.
            return if (extension != fileName.lowercase() && isValidId(extension)) extension else null
        }

        /** The file's creation timestamp, or null when it can't be read. */
        fun readCreationTime(file: Path): Instant? = runCatching {
            // Where the file system keeps no creation time, Java returns an
            // implementation-specific value, often the modification time.
            Files.readAttributes(
                file,
                BasicFileAttributes::class.java,
            ).creationTime().toInstant()
        }.getOrNull()
    }
}
