package com.taldarix.nightfront.processing

import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import kotlin.io.path.extension
import kotlin.io.path.inputStream
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/**
 * Pulls light frames in from an intake folder.
 *
 * [scan] lists and sizes the files without opening any of them for data.
 * [ingest] copies each source to a `.partial` file while hashing it,
 * checks that the source did not change during the copy, moves the copy
 * into place and reads it back to compare hashes before it counts.
 *
 * A destination that already exists is never overwritten: an identical
 * file is reported as already present, a different one gets a `_2`
 * (then `_3`, …) stem.
 */
object IntakeImporter {
    /** The intake folder has to be hidden by a leading dot. */
    init { require(".intake".startsWith(".")) { "the intake folder must be dot-prefixed" } }

    /**
     * Summarise [intake] without reading any of its contents. Anything
     * that isn't a folder is reported as a problem entry rather than an
     * exception.
     */
    fun scan(intake: Path, sizer: FileSizer): ScanReport {
        if (!Files.isDirectory(intake)) {
            return ScanReport(intake, emptyList(), listOf(intake to "not a folder"))
        }
        val entries = mutableListOf<FileEntry>()
        val problems = mutableListOf<Pair<Path, String>>()
        val files = mutableListOf<SizedFile>()
        try {
            Files.walk(intake).use { stream ->
                stream.filter { it.isRegularFile() }
                    .filter { it.extension.lowercase() in DefaultFolders.lightExtensions() }
                    .sorted()
                    .forEach { path ->
                        val name = runCatching { PathNormalizer.normalize(intake.relativize(path)) }.getOrNull()
                        if (name != null) {
                            entries += FileEntry(path, name)
                        } else {
                            val size = runCatching { Files.size(path) }.getOrNull()
                            if (size == null) problems += path to "size unreadable"
                            else files += SizedFile(path, size, sizer.fingerprint(path))
                        }
                    }
            }
        } catch (e: Exception) {
            // A walk that fails partway keeps whatever was collected before the failure.
            problems += intake to (e.message ?: e.javaClass.simpleName)
        }
        return ScanReport(intake, files, problems, entries)
    }

    /**
     * Every regular file in [folder] whose extension is a light frame,
     * sorted by path. A failed listing reads as an empty list.
     */
    fun listLightFiles(folder: Path): List<Path> {
        if (!Files.isDirectory(folder)) return emptyList()
        // Errors during listing as well as opening become an empty list.
        return runCatching {
            Files.newDirectoryStream(folder).use { stream ->
                stream.filter { it.isRegularFile() && it.extension.lowercase() in DefaultFolders.lightExtensions() }
                    .sortedBy { it.toString() }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Import [paths] into [department], one source file each.
     *
     * [progress] is called on the calling thread before each file and
     * once more when all are done.
     */
    fun ingest(
        paths: List<Path>,
        department: Path,
        options: CopyOptions = CopyOptions(),
        progress: (done: Int, total: Int, currentFile: String) -> Unit = { _, _, _ -> },
    ): ImportBatch {
        val imported = mutableListOf<CopiedOutcome>()
        val already = mutableListOf<AlreadyPresentOutcome>()
        val rejected = mutableListOf<RejectedOutcome>()
        val failed = mutableListOf<FailedOutcome>()
        try {
            // This succeeds if the folder already exists.
            Files.createDirectories(department)
        } catch (e: IOException) {
            // Nothing below can succeed; say so once per file rather
            // than throwing.
            return ImportBatch(
                department, emptyList(), emptyList(), emptyList(),
                paths.map { FailedOutcome(it, "could not create ${department.name}: ${e.message}") },
            )
        }
        // done is the number of files finished before this one, so it runs from 0 to size - 1.
        paths.forEachIndexed { i, source ->
            progress(i, paths.size, source.name)
            when (val outcome = importOne(source, department, options)) {
                is CopiedOutcome -> imported += outcome
                is AlreadyPresentOutcome -> already += outcome
                is RejectedOutcome -> rejected += outcome
                is FailedOutcome -> failed += outcome
            }
        }
        // The closing call reports done == total with an empty file name.
        progress(paths.size, paths.size, "")
        return ImportBatch(department, imported, already, rejected, failed)
    }

    private fun importOne(source: Path, department: Path, options: CopyOptions): CopyOutcome {
        val destName = source.fileName.toString()
        val partial = department.resolve("$destName.partial")

        // Snapshot before touching the source: the copy must match it,
        // and a file still being written would otherwise be imported in
        // whatever state it happened to be in.
        val before = runCatching { Files.readAttributes(source, BasicFileAttributes::class.java) }
            .getOrElse { return FailedOutcome(source, "source unreadable: ${it.message}") }

        val copied = try {
            copyAndHash(source, partial)
        } catch (e: Exception) {
            // No staging file is left behind when a copy fails partway.
            deleteQuietly(partial)
            return FailedOutcome(source, "copy failed: ${e.message ?: e.javaClass.simpleName}")
        }

        val after = runCatching { Files.readAttributes(source, BasicFileAttributes::class.java) }
            .getOrElse { e ->
                deleteQuietly(partial)
                return FailedOutcome(source, "source unreadable after copy: ${e.message}")
            }
        // Three ways to fail. Size or modification time moved between the snapshots, or the byte
        // count read differs from the snapshot size. A 24 MB snapshot with only 20 MB read fails
        // even if both snapshots agree.
        val changed = after.size() != before.size() ||
            after.lastModifiedTime() != before.lastModifiedTime() ||
            copied.bytes != before.size()
        if (changed) {
            deleteQuietly(partial)
            return FailedOutcome(source, "source changed while it was being copied — still being written?")
        }

        val final = department.resolve(destName)
        if (Files.exists(final)) {
            // Re-import = same name, same size, same bytes.
            // The size check comes first because it is cheap; the hash
            // read keeps one frame from being dropped over another that
            // happens to share its name.
            val existing = runCatching { Files.size(final) }.getOrDefault(-1L)
            // An unreadable size gives -1, which never equals a byte count. Such a file always
            // goes to a numbered name.
            if (existing == copied.bytes) {
                val existingHash = runCatching { hashFile(final) }.getOrNull()
                // A null hash never equals a hex digest, so an existing file that can't be read is
                // also never treated as a re-import.
                if (existingHash == copied.sha256) {
                    deleteQuietly(partial)
                    // Identical bytes are already in place. Only the staging copy goes, and the
                    // existing file is left untouched.
                    return AlreadyPresentOutcome(source, final, copied.bytes, copied.sha256)
                }
            }
            // Different file wearing the same name: it gets a numbered
            // stem instead of overwriting the existing one.
            return placeCopy(
                source, partial, uniquePath(department, destName), copied, options,
                partialFrom = PartialCopyInfo(
                    partialFile = final,
                    bytesPresent = existing,
                    bytesExpected = copied.bytes,
                ),
            )
        }
        return placeCopy(source, partial, final, copied, options, partialFrom = null)
    }

    private fun placeCopy(
        source: Path,
        partial: Path,
        final: Path,
        copied: CopyResult,
        options: CopyOptions,
        partialFrom: PartialCopyInfo?,
    ): CopyOutcome {
        val method = try {
            transfer(partial, final, copied.sha256, options)
        } catch (e: Exception) {
            // Best effort only.
            deleteQuietly(partial)
            deleteQuietly(final)
            return FailedOutcome(source, "could not put the copy in place: ${e.message ?: e.javaClass.simpleName}")
        }

        // Read the copy back once more from where it actually landed.
        val landed = runCatching { hashFile(final) }.getOrNull()
        // A copy that can't be read back counts as a mismatch. The staged file has already moved,
        // so only final is left to delete.
        if (landed != copied.sha256) {
            deleteQuietly(final)
            return FailedOutcome(source, "the staged copy did not match the source when it was read back")
        }

        val decoded = ImageHeaderReader.readImage(final)
        return when (decoded) {
            is HeaderResult.HeaderOk -> {
                val match = FrameMatcher.match(final, decoded.header)
                // Anything other than a light is removed after landing, so only lights stay in the
                // department.
                if (match.type != FrameType.LIGHT) {
                    deleteQuietly(final)
                    val what = match.description?.trim()?.takeIf { it.isNotEmpty() }
                        ?: match.type.name.lowercase()
                    RejectedOutcome(source, "it is a $what, not a light")
                } else {
                    CopiedOutcome(source, final, copied.bytes, copied.sha256, match, method, partialFrom)
                }
            }
            is HeaderResult.HeaderError -> {
                deleteQuietly(final)
                RejectedOutcome(source, "its header could not be read (${decoded.reason})")
            }
        }
    }

    /**
     * `IMG_0001.cr3`, then `IMG_0001_2.cr3`, then `_3`… A leftover
     * `.partial` of a candidate name counts as taken, so two imports
     * never share one staging name.
     */
    fun uniquePath(department: Path, name: String): Path {
        // With dot > 0, a name with a leading dot keeps its whole name as the stem and gets no
        // extension. "a.tar.gz" splits into "a.tar" and ".gz", giving "a.tar_2.gz".
        val dot = name.lastIndexOf('.')
        val stem = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        // Numbering starts at 2 because the unsuffixed name counts as the first copy.
        var n = 2
        while (true) {
            val candidate = department.resolve("${stem}_$n$ext")
            if (!Files.exists(candidate) &&
                !Files.exists(department.resolve("${stem}_$n$ext.partial"))
            ) {
                return candidate
            }
            n++
        }
    }

    /**
     * Moves [partial] to [final]: an atomic move, else a plain move,
     * else a copy that is verified against [sha256] before [partial]
     * is deleted.
     */
    fun transfer(partial: Path, final: Path, sha256: String?, options: CopyOptions): CopyMethod {
        // Rungs are tried in order, and the first one that works decides the returned CopyMethod.
        try {
            options.atomicMove(partial, final)
            return CopyMethod.ATOMIC
        } catch (e: AtomicMoveNotSupportedException) {
            // Fall through to a plain move.
        } catch (e: UnsupportedOperationException) {
            // Fall through to a plain move.
        }
        try {
            options.plainMove(partial, final)
            return CopyMethod.PLAIN
        } catch (e: IOException) {
            // Fall through to copy, verify and delete.
        }
        // Last rung: copy by hand, verify the copy by hash, then remove
        // the staged file.
        deleteQuietly(final)
        // Without a known hash, the staged file is hashed before copying so there is something to
        // verify against.
        val expected = sha256 ?: hashFile(partial)
        options.copy(partial, final)
        if (hashFile(final) != expected) {
            deleteQuietly(final)
            throw IOException("the copy-verify rung read back different bytes")
        }
        // If the staged file can't be removed, final is removed instead, so that where possible
        // only one copy remains. The message says which case happened.
        if (!deleteQuietly(partial)) {
            val finalRemoved = deleteQuietly(final)
            throw IOException(
                "the copy-verify rung copied ${partial.fileName} but could not remove it afterwards" +
                    (if (finalRemoved) " \u2014 nothing was moved"
                    else " \u2014 and ${final.fileName} could not be removed either, so both copies now exist"),
            )
        }
        return CopyMethod.COPY_VERIFY_DELETE
    }

    // ---- Byte accounting ----

    private data class CopyResult(val bytes: Long, val sha256: String)

    private fun copyAndHash(source: Path, dest: Path): CopyResult {
        /**
         * The hash is taken over the same buffers that are written, so the source is read only
         * once.
         */
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        source.inputStream().use { input ->
            FileOutputStream(dest.toFile()).use { output ->
                val buffer = ByteArray(1 shl 20)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                    total += read
                }
                output.flush()
                // Durable before anything is renamed over the name.
                runCatching { output.channel.force(true) }
            }
        }
        /**
         * Two lowercase hex digits per byte, 64 characters in all. Formatter treats a negative
         * Byte as unsigned, so 0xAB becomes "ab".
         */
        return CopyResult(total, digest.digest().joinToString("") { "%02x".format(it) })
    }

    /** Whole-file SHA-256, read in 1 MiB chunks. */
    fun hashFile(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        path.inputStream().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns true only when a file was actually removed. It returns false when there was nothing
     * to delete or the delete threw.
     */
    private fun deleteQuietly(path: Path) = runCatching { Files.deleteIfExists(path) }.getOrDefault(false)
}
