package com.taldarix.nightfront.processing

import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.readLines

/**
 * Moves master-calibration builds out of the live set of master files into
 * `<rig>\Archive\Masters\`, keeping each file's path relative to the rig
 * folder, so an archived file can always go back where it came from. Nothing is
 * deleted: restoring is the same operation in reverse.
 *
 * Every file of a build moves as one group: if any file cannot move, nothing
 * moves, and files already moved in the same call are moved back.
 *
 * Every operation reports what moved and what did not; methods returning
 * [Outcome] do not throw for expected errors.
 */
object MasterArchiver {

    /** Where archived masters live: `<rig>\Archive\Masters`. */
    fun mastersFolder(rigFolderPath: Path): Path =
        rigFolderPath.resolve("Archive")
            .resolve("Masters")

    /**
     * Moves [from] to [to] with [atomicMover]. When the file system cannot move
     * atomically, falls back to [plainMover] only if the destination is on the
     * same volume (as told by [volumeOf]), so the file is renamed, never copied.
     */
    fun moveWithFallback(
        from: Path,
        to: Path,
        atomicMover: FileMover = FileMover { source, target ->
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE)
        },
        plainMover: FileMover = FileMover { source, target -> Files.move(source, target) },
        volumeOf: (Path) -> Any = { path -> Files.getFileStore(path) },
    ) {
        try {
            atomicMover.move(from, to)
        } catch (e: AtomicMoveNotSupportedException) {
            // Files.getFileStore needs an existing path, and the destination does not exist yet.
            val sameVolume = try {
                // The nearest existing folder on the way to the destination decides its volume.
                var existing = to.toAbsolutePath().normalize().parent
                while (existing != null && !Files.exists(existing)) existing = existing.parent
                // If no folder on the way exists, the volume is unknown and the move is refused.
                existing != null && volumeOf(from) == volumeOf(existing)
            } catch (probeError: IOException) {
                throw IOException(
                    "could not tell whether ${from.fileName} would leave its volume " +
                        "(${probeError.message ?: probeError::class.simpleName}), so it was not moved",
                    probeError,
                )
            }
            if (!sameVolume) {
                throw IOException(
                    "${from.fileName} would be copied to another volume rather than renamed, so it was not moved",
                )
            }
            // Reached only on the same volume, so this is a rename and never a copy.
            plainMover.move(from, to)
        }
    }

    /**
     * Moves every member file of [build] into `<rig>\Archive\Masters\` and
     * logs the move. All-or-nothing: if any file cannot move (or two files of
     * the build would land on one path), nothing moves.
     *
     * @param mover does the individual moves; by default [moveWithFallback].
     */
    fun archiveBuild(
        rigFolderPath: Path,
        build: ReviewEngine.MasterBuild,
        reason: String,
        now: Instant = Instant.now(),
        mover: FileMover = FileMover { from, to -> moveWithFallback(from, to) },
    ): Outcome {
        // readArchiveLog splits this at the first space into kind name and date-obs, so the kind
        // name must not contain a space.
        val label = "${build.kind} ${build.dateObs}"
        val pairs = build.filePaths.map { file ->
            val relative = try {
                relativeInside(rigFolderPath, file)
            } catch (e: IllegalArgumentException) {
                // map is inline, so this return leaves archiveBuild itself, and the first file
                // outside the rig folder stops the whole build before anything moves.
                return Outcome(
                    ok = false,
                    moved = emptyList(),
                    problems = listOf("${file.fileName} is not inside the library, so it is not archived"),
                )
            }
            // Path.startsWith compares whole name elements, so only a first folder named exactly
            // "Archive" matches and "Archived" does not. This keeps a build from being archived
            // into Archive\Masters\Archive\.
            if (relative.startsWith("Archive")) {
                return Outcome(
                    ok = false,
                    moved = emptyList(),
                    problems = listOf("${file.fileName} is already under Archive\\"),
                )
            }
            // The archive mirrors the rig layout, e.g. `<rig>\Darks\MasterDark_300s.xisf` goes to
            // `<rig>\Archive\Masters\Darks\MasterDark_300s.xisf`.
            file to mastersFolder(rigFolderPath).resolve(relative)
        }

        val batch = moveBatch(pairs, mover, verb = "archive")
        if (!batch.ok) return batch

        // Logged only after every move succeeded. The rig-relative path equals the path relative
        // to the archive root, which is the key readArchiveLog and the RESTORED lines use.
        val lines = pairs.map { (from, _) ->
            logLine(now, "ARCHIVED", relativeInside(rigFolderPath, from).toString(), label, reason)
        }
        // A log failure leaves ok true, because the moves stand.
        return batch.copy(logProblem = appendLog(rigFolderPath, lines))
    }

    /**
     * Restores one archived build to its original place, using the archived
     * file's own sub-folder structure. All-or-nothing, as above. Archive
     * folders left empty are removed afterwards, never the archive root itself.
     */
    fun restoreBuild(
        rigFolderPath: Path,
        build: ArchivedBuild,
        now: Instant = Instant.now(),
        mover: FileMover = FileMover { from, to -> moveWithFallback(from, to) },
    ): Outcome {
        val archiveRoot = mastersFolder(rigFolderPath)
        val pairs = try {
            build.files.map { file ->
                file.archivedPath to rigFolderPath.toAbsolutePath().normalize()
                    .resolve(relativeInside(archiveRoot, file.archivedPath))
            }
        } catch (e: IllegalArgumentException) {
            return Outcome(
                ok = false,
                moved = emptyList(),
                problems = listOf("Not restored (nothing moved): a file is not inside Archive\\Masters\\"),
            )
        }

        val batch = moveBatch(pairs, mover, verb = "restore")
        if (!batch.ok) return batch

        // Pruned only after the whole batch moved, so a rollback never needs a folder that was
        // removed.
        for ((from, _) in pairs) pruneEmptyParents(from.parent, archiveRoot)

        // Unlogged builds write "? undated". Read back, "?" matches no kind and "undated" parses
        // to no instant, so both come back null.
        val label = "${build.kind ?: "?"} ${build.dateObs ?: "undated"}"
        val lines = pairs.map { (from, _) ->
            logLine(now, "RESTORED", relativeInside(archiveRoot, from).toString(), label, "restored from the archive")
        }
        return batch.copy(logProblem = appendLog(rigFolderPath, lines))
    }

    // --- Reading the archive -------------------------------------------------

    /**
     * Every master-like data file under `<rig>\Archive\Masters\`, sorted.
     * Empty when nothing has been archived.
     *
     * Throws [IOException] when the archive exists but cannot be read.
     */
    fun listMasterFiles(
        rigFolderPath: Path,
        attributes: (Path) -> BasicFileAttributes =
            { path -> Files.readAttributes(path, BasicFileAttributes::class.java) },
    ): List<Path> {
        val archiveRoot = mastersFolder(rigFolderPath)
        val rootAttributes = try {
            // A missing archive is not an error: nothing has been archived yet.
            attributes(archiveRoot)
        } catch (_: NoSuchFileException) {
            return emptyList()
        }
        if (!rootAttributes.isDirectory) return emptyList()

        return try {
            Files.walk(archiveRoot).use { paths ->
                paths.filter { isMasterFile(it) }
                    .sorted()
                    .toList()
            }
        } catch (e: UncheckedIOException) {
            // Files.walk reports read errors as UncheckedIOException. Unwrapping keeps the
            // documented IOException.
            throw e.cause ?: IOException(e.message, e)
        }
    }

    /**
     * The archive as restorable builds: files grouped by folder + base name,
     * newest date-obs first. Labels are read back from the archive log when
     * the build has a line.
     *
     * Throws [IOException] when the archive cannot be read.
     */
    fun listArchivedBuilds(rigFolderPath: Path): List<ArchivedBuild> {
        val archiveRoot = mastersFolder(rigFolderPath)
        val files = listMasterFiles(rigFolderPath)
        if (files.isEmpty()) return emptyList()

        val log = readArchiveLog(rigFolderPath)
        // Grouped by folder and case-folded base name, e.g. MasterFlat_L.xisf and
        // masterflat_L.fits in one folder form one build.
        return files.groupBy { it.parent to baseNameLower(it) }
            .map { (_, buildFiles) ->
                val archivedFiles = buildFiles.map { path ->
                    ArchivedFile(
                        archivedPath = path,
                        originalPath = rigFolderPath.resolve(archiveRoot.relativize(path)),
                    )
                }
                // The first file of the build that has a log line supplies its kind, date-obs and
                // reason.
                val logged = buildFiles.map { archiveRoot.relativize(it).toString() }
                    .firstNotNullOfOrNull { log[it] }
                ArchivedBuild(
                    kind = logged?.kind ?: kindOfFileName(buildFiles.first().fileName.toString()),
                    dateObs = logged?.dateObs,
                    files = archivedFiles,
                    archivedAt = logged?.archivedAt,
                    reason = logged?.reason,
                )
            }
            .sortedWith(
                compareByDescending<ArchivedBuild> { it.dateObs ?: Instant.MIN }
                    .thenBy { it.kind?.ordinal ?: Int.MAX_VALUE }
                    .thenBy { it.files.first().archivedPath.toString() },
            )
    }

    // --- Path preconditions --------------------------------------------------

    /**
     * Problems that make archiving unsafe: the rig folder must be a folder that
     * can be listed, and the library, if it exists, must be a folder that can
     * be listed. [label] names the caller in each message.
     */
    fun checkPaths(label: String, rigFolderPath: Path, libraryPath: Path): List<String> {
        val problems = mutableListOf<String>()
        if (!rigFolderPath.isDirectory()) {
            problems += "$label: the rig folder $rigFolderPath could not be read"
            return problems
        }
        listingError(rigFolderPath)?.let { message ->
            problems += "$label: the rig folder could not be listed ($message)"
            return problems
        }
        when {
            // A missing library is allowed. Only something that exists but is not a folder is a
            // problem.
            libraryPath.exists() && !libraryPath.isDirectory() ->
                problems += "$label: the library $libraryPath is not a folder"
            libraryPath.isDirectory() ->
                listingError(libraryPath)?.let { message ->
                    problems += "$label: the library could not be listed ($message)"
                }
        }
        return problems
    }

    /** null when [folder] can be opened and read as a directory, else the error message. */
    private fun listingError(folder: Path): String? =
        try {
            // hasNext forces a real read, so a folder that opens but cannot be listed still
            // reports an error.
            Files.newDirectoryStream(folder).use { it.iterator().hasNext() }
            null
        } catch (e: Exception) {
            e.message ?: e::class.simpleName
        }

    // --- Log -----------------------------------------------------------------

    data class ArchivedBuild(
        /** null when neither the log nor the file name tells the kind. */
        val kind: FrameKind?,
        /** The build's date-obs from the log; null for unlogged files. */
        val dateObs: Instant?,
        val files: List<ArchivedFile>,
        /** When the build was put into the archive; null for unlogged files. */
        val archivedAt: Instant?,
        val reason: String?,
    )

    data class ArchivedFile(val archivedPath: Path, val originalPath: Path)

    private class LoggedBuild(
        val archivedAt: Instant?,
        val kind: FrameKind?,
        val dateObs: Instant?,
        val reason: String,
    )

    /**
     * `<rig>\Archive\Masters\archive-log.txt`: one tab-separated line per
     * archived or restored file, written after the moves.
     */
    private val logFileName = "archive-log.txt"

    private fun logLine(
        now: Instant,
        event: String,
        archivedPathText: String,
        label: String,
        reason: String,
    ): String =
        listOf(now.toString(), event, archivedPathText, label, reason)
            .joinToString("\t") { it.replace(Regex("[\t\r\n]+"), " ") }

    /**
     * Appends [lines] to the archive log in one write and returns null on
     * success, or a problem sentence — the moves already happened, so any
     * failure message must say so.
     */
    private fun appendLog(rigFolderPath: Path, lines: List<String>): String? =
        try {
            val logPath = mastersFolder(rigFolderPath).resolve(logFileName)
            logPath.parent.createDirectories()
            // The trailing newline lets the next append start on a fresh line.
            val bytes = (lines.joinToString("\n") + "\n").toByteArray(Charsets.UTF_8)
            // One write for the whole batch, creating the log on first use.
            Files.write(logPath, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
            null
        } catch (e: Exception) {
            "The masters moved, but the archive log could not be written: ${e.message ?: e::class.simpleName}"
        }

    /**
     * The ARCHIVED line per still-archived file (a later RESTORED line cancels
     * it), keyed by the file's path relative to the archive; empty map when the
     * log is missing or unreadable. Lines with fewer than five fields are skipped.
     */
    private fun readArchiveLog(rigFolderPath: Path): Map<String, LoggedBuild> {
        val logPath = mastersFolder(rigFolderPath).resolve(logFileName)
        if (!logPath.isRegularFile()) return emptyMap()

        val builds = LinkedHashMap<String, LoggedBuild>() // archived-path text → build
        // An unreadable log counts as empty, so its builds list as unlogged instead of failing the
        // listing.
        val lines = runCatching { logPath.readLines(Charsets.UTF_8) }.getOrDefault(emptyList())
        for (line in lines) {
            val fields = line.split('\t')
            if (fields.size < 5) continue
            // Lines are read in order, so a RESTORED line cancels only an ARCHIVED line before it,
            // and a later ARCHIVED line for the same path wins.
            when (fields[1]) {
                "RESTORED" -> builds.remove(fields[2])
                "ARCHIVED" -> {
                    // limit = 2 keeps the whole date-obs after the first space. A label without a
                    // space gives a null date-obs.
                    val labelParts = fields[3].split(' ', limit = 2)
                    builds[fields[2]] = LoggedBuild(
                        archivedAt = fields[0].toInstantOrNull(),
                        kind = labelParts[0].let { name -> FrameKind.entries.find { it.name == name } },
                        dateObs = labelParts.getOrNull(1)?.toInstantOrNull(),
                        reason = fields[4],
                    )
                }
            }
        }
        return builds
    }

    private fun String.toInstantOrNull(): Instant? = runCatching { Instant.parse(this) }.getOrNull()

    // --- Mechanics -----------------------------------------------------------

    /**
     * [target] relative to [base]; throws [IllegalArgumentException] unless
     * [target] is strictly inside [base].
     */
    private fun relativeInside(base: Path, target: Path): Path {
        val absoluteBase = base.toAbsolutePath().normalize()
        val absoluteTarget = target.toAbsolutePath().normalize()
        // Element-wise, so `C:\rig2` is not inside `C:\rig`. The base itself is rejected because
        // it has no relative path to move.
        require(absoluteTarget.startsWith(absoluteBase) && absoluteTarget != absoluteBase) {
            "$target is not inside $base"
        }
        return absoluteBase.relativize(absoluteTarget)
    }

    /** Case-folded base name without extension — the grouping key of a build. */
    private fun baseNameLower(path: Path): String {
        val name = path.fileName.toString()
        val dot = name.lastIndexOf('.')
        // Only the last dot ends the base name: "Master.Dark.xisf" gives "master.dark". A name
        // without a dot is kept whole.
        return (if (dot >= 0) name.substring(0, dot) else name).lowercase()
    }

    /** `MasterDarkFlat` before `MasterDark`, so the longer prefix wins. */
    private fun kindOfFileName(fileName: String): FrameKind? = when {
        fileName.startsWith("MasterDarkFlat", ignoreCase = true) -> FrameKind.DARKFLAT
        fileName.startsWith("MasterDark", ignoreCase = true) -> FrameKind.DARK
        fileName.startsWith("MasterFlat", ignoreCase = true) -> FrameKind.FLAT
        fileName.startsWith("MasterBias", ignoreCase = true) -> FrameKind.BIAS
        else -> null
    }

    private fun isMasterFile(path: Path): Boolean {
        if (!path.isRegularFile()) return false
        // A name without a dot gets an empty extension.
        val extension = path.fileName.toString().substringAfterLast('.', "").lowercase()
        return extension in ScanConstants.supportedExtensions()
    }

    private fun crossesVolume(from: Path, to: Path): Boolean =
        try {
            var probe = to.parent
            while (probe != null && !probe.exists()) probe = probe.parent
            probe != null && Files.getFileStore(from) != Files.getFileStore(probe)
        } catch (e: IOException) {
            false
        }

    /** Deletes [from] and its parents while they are empty, stopping at [stop] (never deleted). */
    private fun pruneEmptyParents(from: Path?, stop: Path) {
        var folder = from
        // The startsWith check keeps pruning inside [stop] even when [from] is not under it.
        while (folder != null && folder != stop && folder.startsWith(stop)) {
            // A folder that cannot be listed counts as not empty, so pruning stops there.
            val empty = runCatching { Files.list(folder).use { it.findFirst().isEmpty } }.getOrDefault(false)
            if (!empty) return
            // A failed delete stops pruning. That folder's parents are not empty either.
            runCatching { Files.delete(folder) }.onFailure { return }
            folder = folder.parent
        }
    }

    /**
     * Moves all [pairs] or none: every source must exist, every destination
     * must be free, on the source's volume and unique within the batch, and any
     * move failure rolls back the moves already done in this call.
     */
    private fun moveBatch(
        pairs: List<Pair<Path, Path>>,
        mover: FileMover,
        verb: String,
    ): Outcome {
        val problems = buildList {
            for ((from, to) in pairs) {
                when {
                    // Only the first problem of each pair is reported.
                    !from.isRegularFile() -> add("${from.fileName} is missing")
                    to.exists() -> add("${to.fileName} already exists at ${to.parent}")
                    // A volume that cannot be probed yields false here and does not block the
                    // batch. moveWithFallback still refuses a move it cannot place on a volume.
                    crossesVolume(from, to) -> add("${from.fileName} would cross to another volume")
                }
            }
            // Compared case-folded, so two names differing only in letter case count as one path,
            // as they would on a case-insensitive file system.
            val destinations = pairs.map { it.second.toString().lowercase() }
            if (destinations.size != destinations.toSet().size) {
                add("two files of the build would land on one path")
            }
        }
        if (problems.isNotEmpty()) {
            return Outcome(
                ok = false,
                moved = emptyList(),
                problems = listOf("Not ${verb}d (nothing moved): ${problems.joinToString("; ")}"),
            )
        }

        val done = mutableListOf<Pair<Path, Path>>() // (from, to) that completed
        for ((from, to) in pairs) {
            try {
                // Folders created here stay even if the batch rolls back.
                to.parent.createDirectories()
                mover.move(from, to)
                done += from to to
            } catch (e: Exception) {
                val rollback = rollBack(done)
                val cause = "${from.fileName}: ${e.message ?: e::class.simpleName}"
                // The note appears only when every rollback succeeded. Otherwise the rollback
                // problems that follow list each file left behind.
                val note = if (done.isNotEmpty() && rollback.isEmpty()) {
                    " (the ${done.size} file(s) already moved were moved back)"
                } else {
                    ""
                }
                return Outcome(
                    ok = false,
                    moved = emptyList(),
                    problems = listOf("Not ${verb}d: $cause$note") + rollback,
                )
            }
        }
        // Destinations, in the order the files were moved.
        return Outcome(ok = true, moved = done.map { it.second }, problems = emptyList())
    }

    private fun rollBack(done: List<Pair<Path, Path>>): List<String> {
        val problems = mutableListOf<String>()
        // Undone newest first, through moveWithFallback rather than the given mover.
        for ((from, to) in done.asReversed()) {
            try {
                moveWithFallback(to, from)
            } catch (e: Exception) {
                problems += "${to.fileName} could not be moved back and is at $to " +
                    "(${e.message ?: e::class.simpleName})"
            }
        }
        return problems
    }

    /** Moves one file from one path to another. */
    fun interface FileMover {
        fun move(from: Path, to: Path)
    }

    data class Outcome(
        val ok: Boolean,
        /** New locations when [ok]; empty otherwise. */
        val moved: List<Path>,
        /** Human-readable reasons [ok] is false. */
        val problems: List<String>,
        /** null = archive line written; else the logging failure (moves stood). */
        val logProblem: String? = null,
    ) {
        fun problemSummary(): String = problems.joinToString("; ")
    }
}
