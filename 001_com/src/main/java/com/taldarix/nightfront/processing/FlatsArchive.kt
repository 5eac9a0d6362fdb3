package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import kotlin.io.path.name

/**
 * The on-disk flats archive: folder and file naming under <root>/Archive, and the
 * listing of its Flats_* folders.
 */
object FlatsArchive {
    /**
     * The archive directory for one session night: Archive/Flats_<date>[_ROT<deg>];
     * the date component is "undated" when absent.
     */
    fun archiveDirectory(
        path: Path,
        date: LocalDate?,
        rotation: Double?,
    ): Path = path.resolve("Archive").resolve(folderName(date, rotation))

    /**
     * The path <archive directory>/<obs>_GN_<positions>_<panels>, where obs keeps only
     * the characters [A-Za-z0-9._+-]; every missing or empty component becomes "na".
     */
    fun buildFileName(
        archiveRoot: Path,
        sessionStart: LocalDate?,
        rotation: Double?,
        observationName: String?,
        positions: Int?,
        panels: String?,
    ): Path {
        // Disallowed characters are dropped, not replaced: " M 31/a " becomes "M31a". A name with
        // no allowed characters becomes "na".
        val obs =
            observationName
                ?.trim()
                ?.replace(Regex("[^A-Za-z0-9._+-]"), "")
                ?.ifEmpty { null } ?: "na"
        val pos = positions?.toString() ?: "na"
        val pan = panels ?: "na"
        val name = "${obs}_GN_${pos}_$pan"
        return archiveDirectory(archiveRoot, sessionStart, rotation).resolve(name)
    }

    /** Flats_<date>, plus _ROT<deg> with the rotation rounded and wrapped into 0..359. */
    fun folderName(
        date: LocalDate?,
        rotation: Double?,
    ): String {
        val base = "Flats_" + (date?.toString() ?: "undated")
        if (rotation == null) return base

        // The value is rounded first and then wrapped: -90.6 rounds to -91, -91 % 360 is -91, and
        // adding 360 gives 269. A rotation of 359.6 rounds to 360 and gives 0.
        val deg = Math.round(rotation).toInt() % 360
        val normalized = if (deg < 0) deg + 360 else deg
        // %03d pads to three digits, for example _ROT005.
        return "$base" + "_ROT%03d".format(normalized)
    }

    /**
     * Display form of an on-disk folder name for the Flats tab: the `Flats_` prefix is
     * dropped and `_ROT` becomes ` · ROT `; names that do not fit the pattern pass
     * through untouched.
     */
    fun displayName(raw: String): String = raw.removePrefix("Flats_").replace("_ROT", " · ROT ")

    /**
     * Every Archive/Flats_* folder under [archiveRoot], newest first, with its file count
     * and total size; empty when there is no archive directory.
     */
    fun listFlats(archiveRoot: Path): List<ArchivedFlat> {
        val archive = archiveRoot.resolve("Archive")
        // A missing Archive, or an Archive that is a file rather than a directory, gives an empty
        // list.
        if (!Files.isDirectory(archive)) return emptyList()
        // The stream from Files.list holds an open directory handle, so it must be closed. use
        // closes it even on an early return.
        Files.list(archive).use { children ->
            return children
                .filter(::isFlatsDir)
                .toList()
                .map(::scanFrame)
                .sortedWith(
                    compareByDescending<ArchivedFlat> { it.date ?: LocalDate.MIN }
                        // Undated sessions sort last: LocalDate.MIN sentinel.
                        .thenBy { it.path.name },
                )
        }
    }

    private fun isFlatsDir(path: Path): Boolean =
        Files.isDirectory(path) && path.name.startsWith("Flats_")

    private fun isPlainFile(path: Path): Boolean = Files.isRegularFile(path)

    private fun scanFrame(dir: Path): ArchivedFlat {
        var count = 0
        var bytes = 0L
        // Counts every regular file below dir, at any depth.
        Files.walk(dir).use { walk ->
            walk
                .filter(::isPlainFile)
                .forEach { file ->
                    count++
                    // An unreadable size counts as 0 bytes.
                    bytes += runCatching { Files.size(file) }.getOrDefault(0L)
                }
        }
        // The date is taken from the first ten characters after the prefix, as an ISO yyyy-MM-dd
        // date. If they do not parse, the date is null and the folder sorts last.
        val date = runCatching { LocalDate.parse(dir.name.removePrefix("Flats_").take(10)) }.getOrNull()
        return ArchivedFlat(
            path = dir,
            date = date,
            files = count,
            bytes = bytes,
        )
    }
}
