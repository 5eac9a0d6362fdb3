package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.io.path.isRegularFile

/**
 * Writes an observation folder out as a single zip. The folder on disk is never
 * touched.
 *
 * Streams entry-by-entry, so arbitrarily many gigabytes never sit in memory.
 * Refuses to archive anything holding evicted (placeholder) files — zipping
 * placeholders would faithfully archive the nothing that has been put there.
 */
object FolderArchiver {

    sealed interface ArchiveResult {
        /** [archivedFiles] are the files that went in, for the caller's integrity check before deleting. */
        data class Archived(
            val archive: Path,
            val entries: Int,
            val sourceBytes: Long,
            val archiveBytes: Long,
            val archivedFiles: List<Path>,
        ) : ArchiveResult

        data class Refused(val reason: String) : ArchiveResult
    }

    /** Rough zip wall-clock at about 3 MB per second, never under one second. */
    fun estimateDuration(bytes: Long): Duration =
        Duration.ofSeconds((bytes / 3_000_000L).coerceAtLeast(1L))

    fun archiveFolder(
        source: Path,
        destination: Path,
        filter: PathFilter = PlatformSelector.forCurrentOs(),
        compressionLevel: Int = Deflater.DEFAULT_COMPRESSION,
        /** Checked before each file is written. */
        isCancelled: () -> Boolean = { false },
    ): ArchiveResult {
        if (!Files.isDirectory(source)) return ArchiveResult.Refused("${source.fileName} is not a folder")

        // Determine membership once, then measure and write the SAME list — never
        // walk a second time, so a file cannot sneak in between the check and the write.
        val files = runCatching {
            // The walk stream holds directory handles until closed, which use does. A listing
            // failure becomes a refusal.
            Files.walk(source).use { walk -> walk.filter { it.isRegularFile() }.toList() }
        }.getOrElse { return ArchiveResult.Refused("${source.fileName} could not be listed: ${it.message}") }
        if (files.isEmpty()) return ArchiveResult.Refused("${source.fileName} is empty")

        // One matching file refuses the whole folder before anything is written.
        val evicted = files.count { filter.matches(it) }
        if (evicted > 0) {
            return ArchiveResult.Refused(
                "$evicted file(s) in ${source.fileName} are not on this machine — zipping would " +
                    "download them, or archive placeholders as if they were frames. Pin them first.",
            )
        }
        // An existing file is never overwritten, so the deletes below only remove a file this call
        // wrote.
        if (Files.exists(destination)) return ArchiveResult.Refused("${destination.fileName} already exists")

        // A file whose size cannot be read counts as 0, so this total can undercount.
        val sourceBytes = files.sumOf { runCatching { Files.size(it) }.getOrDefault(0L) }
        try {
            Files.createDirectories(destination.parent)
            ZipOutputStream(Files.newOutputStream(destination)).use { zos ->
                zos.setLevel(compressionLevel)
                val buffer = ByteArray(1_048_576) // 1 MiB
                for (file in files) {
                    // Cancellation is checked only between files, so a large file finishes first.
                    // The throw lands in the catch, which removes the partial zip.
                    if (isCancelled()) throw InterruptedException("cancelled")
                    // Zip entry names use forward slashes, while relativize gives backslashes on
                    // Windows.
                    val entryName = source.relativize(file).toString().replace('\\', '/')
                    zos.putNextEntry(ZipEntry(entryName))
                    Files.newInputStream(file).use { input ->
                        var read: Int
                        // read returns -1 at end of stream, which ends the loop.
                        while (input.read(buffer).also { read = it } > 0) zos.write(buffer, 0, read)
                    }
                    zos.closeEntry()
                }
            }
        } catch (e: Exception) {
            // The catch also covers closing the stream, so a failing final write removes the file
            // as well.
            runCatching { Files.deleteIfExists(destination) } // the source is untouched
            val reason = if (e is InterruptedException) "cancelled — the partial archive was removed"
                else "${source.fileName} could not be archived: ${e.message ?: e::class.simpleName}"
            return ArchiveResult.Refused(reason)
        }

        // Reopen the written archive and read every entry to its end BEFORE the
        // originals become deletable.
        verifyArchive(destination, files.size)?.let { reason ->
            runCatching { Files.deleteIfExists(destination) } // the source is untouched
            return ArchiveResult.Refused("$reason — the archive was removed and nothing was deleted")
        }
        val archiveBytes = runCatching { Files.size(destination) }.getOrDefault(0L)
        // This is the same list that was filtered, measured and written.
        return ArchiveResult.Archived(destination, files.size, sourceBytes, archiveBytes, files)
    }

    /**
     * Reopen [path] and read every entry front to back. Returns null when the
     * archive can be read and holds exactly [expected] file entries; otherwise a
     * one-line reason.
     *
     * Folders are skipped on BOTH sides of the comparison: [archiveFolder] never
     * writes directory entries (it relativizes regular files only), so a count
     * that included them would make every folder-nested capture fail here.
     */
    fun verifyArchive(path: Path, expected: Int): String? = runCatching {
        // Every entry is read to its end, so a truncated or undecompressable body throws and
        // becomes the reason.
        ZipFile(path.toFile()).use { zip ->
            var read = 0
            val sink = ByteArray(1_048_576) // 1 MiB, spent on nothing
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                if (entry.isDirectory) continue
                read++
                zip.getInputStream(entry).use { stream -> while (stream.read(sink) > 0) Unit }
            }
            // Only counts are compared, not names or contents.
            if (read != expected) "the archive holds $read file(s), expected $expected" else null
        }
    }.getOrElse { "the archive could not be read back: ${it.message ?: it::class.simpleName}" }
}
