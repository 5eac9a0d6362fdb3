package com.taldarix.nightfront.ui

import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * Byte-count formatting, directory sizes and filesystem type checks.
 */
object FileSizes {
    /** Format a byte count as a short human size, e.g. "412 KB" or "1.8 GB". */
    fun formatBytes(bytes: Long): String = when {
        // For example, 1_932_735_283 bytes gives "1.8 GB" and 421_888 bytes gives "412 KB".
        // Anything under 1 KiB, including 0, shows as "1 KB".
        bytes >= GIB -> "%.1f GB".format(bytes.toDouble() / GIB)
        bytes >= MIB -> "%.0f MB".format(bytes.toDouble() / MIB)
        else -> "%.0f KB".format(maxOf(1.0, bytes.toDouble() / 1_024.0))
    }

    /**
     * Whether a filesystem type name is one of the FAT family (`fat`, `fat12`, `fat16`, `fat32`,
     * `vfat`, `msdos`). Case and surrounding whitespace are ignored.
     */
    fun isFatFileSystem(fileType: String?): Boolean =
        fileType?.trim()?.lowercase(Locale.ROOT) in setOf("fat", "fat12", "fat16", "fat32", "vfat", "msdos")

    /** Total bytes of every regular file in the tree under [path] (0 for a missing/empty dir). */
    fun directorySize(path: Path): Long = runCatching {
        // The stream is closed by use. Any failure, including a missing path or an error during
        // the walk, makes the whole result 0.
        Files.walk(path).use { walk ->
            walk.filter { isRegularFile(it) }
                .mapToLong { fileSize(it) }
                .sum()
        }
    }.getOrDefault(0L)

    private fun isRegularFile(path: Path): Boolean = Files.isRegularFile(path)
    /**
     * A file that cannot be sized, such as one deleted mid-walk, counts as 0 and the rest of the
     * sum goes on.
     */
    private fun fileSize(path: Path): Long = runCatching { Files.size(path) }.getOrDefault(0L)

    private const val MIB = 1_048_576.0
    private const val GIB = 1_073_741_824.0
}
