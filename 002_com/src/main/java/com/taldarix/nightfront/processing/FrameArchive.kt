package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

object FrameArchive {
    fun archiveDirectory(projectDir: Path, date: LocalDate?, rotation: Double?): Path {
        return projectDir.resolve("Archive").resolve(folderName(date, rotation))
    }

    // Folder name Flats_<date or "undated">[_ROT<rotation>]; the rotation is rounded, wrapped into
    // 0..359 and written with three digits, and the segment is omitted when there is no rotation.
    fun folderName(date: LocalDate?, rotation: Double?): String {
        // LocalDate prints ISO yyyy-MM-dd, ten characters, which scanSessions reads back with
        // take(10); "undated" folders then parse to a null date.
        val datePart = date?.toString() ?: "undated"
        val rotPart = rotation?.let {
            // Kotlin's % keeps the dividend's sign, so adding 360 and reducing again wraps
            // negatives: -1.4 rounds to -1, giving 359; 359.6 rounds to 360, giving 000.
            val wrapped = ((Math.round(it).toInt() % 360) + 360) % 360
            "_ROT" + String.format("%03d", wrapped)
        } ?: ""
        return "Flats_$datePart$rotPart"
    }

    // The last path segment joins the sanitised object name, the gain and the suffix, each "na" when missing.
    fun archiveFileName(
        projectDir: Path,
        date: LocalDate?,
        rotation: Double?,
        objectName: String?,
        gain: Int?,
        suffix: String?
    ): Path {
        // Disallowed characters, spaces and path separators included, are removed rather than
        // replaced, so " M 31/a " becomes "M31a" and stays one path segment.
        val cleanedObject = objectName?.trim()?.replace(Regex("[^A-Za-z0-9._+-]"), "")
            ?.takeIf { it.isNotEmpty() } ?: "na"
        val gainPart = gain?.toString() ?: "na"
        val suffixPart = suffix ?: "na"
        return archiveDirectory(projectDir, date, rotation)
            .resolve("${cleanedObject}_GN_${gainPart}_${suffixPart}")
    }

    // Strips the folder's category prefix (Flats_ when none of the known prefixes matches) and spaces
    // out the rotation tag for display.
    fun displayName(name: String): String {
        // The first matching prefix in folderPrefixes order wins.
        val prefix = LibraryFiles.folderPrefixes.values.firstOrNull { name.startsWith(it) } ?: "Flats_"
        return name.removePrefix(prefix).replace("_ROT", " · ROT ")
    }

    // Every archived session under <projectDir>/Archive/, read from disk on each call and ordered by
    // category, newest night first, then by folder name.
    fun scanSessions(projectDir: Path): List<ArchiveEntry> {
        val root = projectDir.resolve("Archive")
        if (!root.isDirectory()) return emptyList()
        // Category order in the sort follows this list; undated sessions sort as LocalDate.MIN, so
        // they come last within their category.
        val prefixes = LibraryFiles.folderPrefixes.entries.toList()
        // Both directory streams hold open handles until closed, and toList collects the listing
        // before use closes it.
        return Files.list(root).use { entries ->
            entries
                .filter { it.isDirectory() }
                .toList()
                .mapNotNull { sessionDir ->
                    val matched = prefixes.firstOrNull { sessionDir.name.startsWith(it.value) } ?: return@mapNotNull null
                    var frameCount = 0
                    var totalBytes = 0L
                    // Files in nested folders count too, and a file whose size cannot be read
                    // still counts as a frame, adding 0 bytes.
                    Files.walk(sessionDir).use { walk ->
                        walk.filter { it.isRegularFile() }.forEach { file ->
                            frameCount++
                            totalBytes += runCatching { Files.size(file) }.getOrDefault(0L)
                        }
                    }
                    val datePrefix = sessionDir.name.removePrefix(matched.value).take(10)
                    val date = runCatching { LocalDate.parse(datePrefix) }.getOrNull()
                    ArchiveEntry(sessionDir, date, frameCount, totalBytes, matched.key)
                }
        }.sortedWith(
            compareBy<ArchiveEntry> { prefixes.indexOfFirst { p -> p.key == it.kind } }
                .thenByDescending { it.observingNight ?: LocalDate.MIN }
                .thenBy { it.folder.name }
        )
    }
}
