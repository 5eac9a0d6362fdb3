package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * Non-recursive listing of a folder with the sizes of its entries. Pure functions over Path.
 */
object DirectoryScanner {

    /**
     * List the immediate entries of [path], in case-insensitive name order: directories with
     * their size from [sizeOf], regular files with their size, and entries whose size could
     * not be read with a reason.
     *
     * Non-throwing: a missing or unreadable folder yields an empty list.
     *
     * [sizeOf] can be substituted; the default walks the tree and sums file sizes.
     */
    fun listEntries(
        path: Path,
        sizeOf: (Path) -> SizeResult = DirectoryScanner::directorySize
    ): List<ProcessingEntry> {
        // A missing path or a plain file returns empty before any stream is opened.
        if (!Files.isDirectory(path)) return emptyList()

        val children: List<Path> = try {
            // use closes the directory handle. The children are collected into a list first, so no
            // stream stays open during sizing.
            Files.newDirectoryStream(path).use { stream -> stream.toList() }
        } catch (expected: Throwable) {
            // permissions, path gone mid-enumeration, transient I/O — empty, not thrown
            return emptyList()
        }

        val entries: MutableList<ProcessingEntry> = ArrayList()
        for (child in children) {
            val name: String = child.fileName.toString()
            when {
                // Files.isDirectory follows symbolic links, so a link to a folder is sized through
                // sizeOf like any other folder.
                Files.isDirectory(child) -> when (val size: SizeResult = sizeOf(child)) {
                    is SizeResult.Ok -> entries.add(
                        ProcessingEntry.Directory(
                            name,
                            size.bytes
                        )
                    )
                    is SizeResult.Unreadable -> entries.add(
                        ProcessingEntry.Unreadable(name, size.reason)
                    )
                }
                isRegularFile(child) -> {
                    // loose files are listed too, with their size
                    val bytes: Long? = runCatching { Files.size(child) }.getOrNull()
                    if (bytes != null) {
                        entries.add(ProcessingEntry.LooseFile(name, bytes))
                    } else {
                        entries.add(
                            ProcessingEntry.Unreadable(
                                name,
                                "could not read file size"
                            )
                        )
                    }
                }
                // neither file nor directory (device node, socket) — not shown
            }
        }

        // Locale.ROOT keeps the order independent of the default locale. sortedBy is stable, so
        // names that differ only in case keep their listing order.
        return entries.sortedBy { it.name.lowercase(Locale.ROOT) }
    }

    /**
     * Total bytes of every regular file under [path]. A missing path counts as zero; a
     * failed walk is reported as unreadable with the error's message.
     */
    fun directorySize(path: Path): SizeResult {
        // A missing path counts as zero rather than unreadable, which covers a folder removed
        // between listing and sizing.
        if (!Files.exists(path)) return SizeResult.Ok(0L)
        return try {
            val files: List<Path> = Files.walk(path).use { stream ->
                stream.filter(::isRegularFile).toList()
            }
            var total: Long = 0L
            // One file failing Files.size, for example a file deleted after the walk, makes the
            // whole folder Unreadable through the catch below.
            for (file: Path in files) {
                total += Files.size(file)
            }
            SizeResult.Ok(total)
        } catch (expected: Throwable) {
            // The fallbacks are the error's message, then its class name, then "unreadable", so
            // the reason is never null.
            SizeResult.Unreadable(
                expected.message ?: expected::class.simpleName ?: "unreadable"
            )
        }
    }

    /** Whether [path] is a regular file. */
    private fun isRegularFile(path: Path): Boolean = Files.isRegularFile(path)
}
