/*
 * Carries out a calibration plan on disk and tallies the outcome in an ExecutionReport.
 * executePlan runs in fixed phases: it moves lights and rejected lights, removes cleanup folders
 * that are already empty, copies masters, deletes obsolete flat folders, flat files and superseded
 * copies, and then prunes empty folders under the destination root. Failed copies are collected
 * during the copy phase, and findBlockingCopy checks them before every later deletion, so copying
 * must run before any removal. A failure on one item does not stop the run; it becomes a line in
 * the skipped list.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import kotlin.io.path.exists
import kotlin.io.path.isDirectory

object PlanExecutor {

    data class ExecutionReport(
        val sessions: Int,
        val moved: Int,
        val copied: Int,
        val rejectedMoved: Int,
        val staleRemoved: Int,
        val removedDirs: Int,
        val skipped: List<String>,
        val notes: List<String>
    ) {
        /**
         * Optional parts appear only when non-zero or non-empty, and skipped entries show only
         * their count and the first message; for example, two skipped entries produce "; skipped
         * 2: " followed by the first one.
         */
        fun summarize(label: String): String {
            val rejected = if (rejectedMoved > 0) ", gathered $rejectedMoved rejected light(s)" else ""
            val stale = if (staleRemoved > 0) ", removed $staleRemoved stale flat copy(ies)" else ""
            val dirs = if (removedDirs > 0) ", removed $removedDirs emptied folder(s)" else ""
            val skippedPart = if (skipped.isNotEmpty()) "; skipped ${skipped.size}: ${skipped.first()}" else ""
            val notesPart = if (notes.isNotEmpty()) "; ${notes.joinToString("; ")}" else ""
            return "$label: $sessions session(s) — moved $moved light(s), copied $copied master(s)" +
                rejected + stale + dirs + skippedPart + notesPart
        }
    }

    fun executePlan(plan: CalibrationPlanner2.Plan, destinationRoot: Path): ExecutionReport {
        var moved = 0
        var copied = 0
        var removedDirs = 0
        var staleRemoved = 0
        val skipped = mutableListOf<String>()
        val failedCopies = mutableListOf<CalibrationPlanner2.Copy>()

        // Each move list goes through moveFiles separately, so rejected lights keep their own
        // count.
        moved += moveFiles(skipped, plan.moves)
        val rejectedMoved = moveFiles(skipped, plan.rejectedMoves)

        // Remove cleanup directories that are already empty.
        plan.cleanupDirs.forEach { dir ->
            if (dir.isDirectory() && removeEmptyFolder(dir)) removedDirs++
        }

        // A copy whose source is missing, or which throws, goes into failedCopies, which later
        // keeps the paths it depends on from being deleted.
        plan.copies.forEach { copy ->
            try {
                if (!copy.from.exists()) {
                    skipped += "${copy.from.fileName}: source missing"
                    failedCopies += copy
                    return@forEach
                }
                // An existing destination with the same byte size counts as done and is neither
                // copied nor reported; if reading a size fails, the file is copied again.
                if (copy.to.exists() && runCatching { Files.size(copy.to) == Files.size(copy.from) }.getOrDefault(false)) {
                    return@forEach
                }
                Files.createDirectories(copy.to.parent)
                Files.copy(copy.from, copy.to, StandardCopyOption.REPLACE_EXISTING)
                copied += 1
            } catch (error: Exception) {
                skipped += "${copy.from.fileName}: ${error.message ?: error::class.simpleName}"
                failedCopies += copy
            }
        }

        plan.obsoleteFlatFolders.forEach { folder ->
            val blocker = findBlockingCopy(failedCopies, folder)
            if (blocker != null) {
                skipped += "${folder.fileName} kept: $blocker"
                return@forEach
            }
            runCatching {
                if (folder.isDirectory()) {
                    // Reverse natural order puts folder/a/b before folder/a and folder, so every
                    // directory is already empty when it is deleted; a failure stops the walk, is
                    // reported, and the folder is not counted.
                    Files.walk(folder).use { items -> items.sorted(Comparator.reverseOrder()).forEach(::deleteFile) }
                    removedDirs += 1
                }
            }.onFailure { error ->
                skipped += "${folder.fileName}: ${error.message ?: error::class.simpleName}"
            }
        }

        plan.obsoleteFlatFiles.forEach { file ->
            val blocker = findBlockingCopy(failedCopies, file)
            if (blocker != null) {
                skipped += "${file.fileName} kept: $blocker"
                return@forEach
            }
            runCatching {
                // deleteIfExists returns false for a file that is already gone, so only real
                // deletions are counted.
                if (Files.deleteIfExists(file)) staleRemoved += 1
            }.onFailure { error ->
                skipped += "${file.fileName}: ${error.message ?: error::class.simpleName}"
            }
        }

        // Delete superseded copies unless a failed copy still depends on them.
        plan.supersededCopies.forEach { file ->
            val blocker = findBlockingCopy(failedCopies, file)
            if (blocker != null) {
                skipped += "${file.fileName} kept: $blocker"
                return@forEach
            }
            runCatching {
                if (Files.deleteIfExists(file)) staleRemoved += 1
            }.onFailure { error ->
                skipped += "${file.fileName}: ${error.message ?: error::class.simpleName}"
            }
        }

        // Remove empty subdirectories under the destination root, deepest first.
        if (destinationRoot.isDirectory()) {
            // Errors here are swallowed, so pruning never adds entries to skipped.
            runCatching {
                Files.walk(destinationRoot).use { paths ->
                    paths.sorted(Comparator.reverseOrder())
                        .filter { it != destinationRoot && it.isDirectory() }
                        .forEach { dir -> if (removeEmptyFolder(dir)) removedDirs += 1 }
                }
            }
        }

        return ExecutionReport(
            sessions = plan.sessions.count { it.lights.isNotEmpty() },
            moved = moved,
            copied = copied,
            rejectedMoved = rejectedMoved,
            staleRemoved = staleRemoved,
            removedDirs = removedDirs,
            skipped = skipped,
            notes = plan.notes
        )
    }

    /**
     * Returns the number of moves completed; a missing source or an existing destination is logged
     * to skipped and left untouched, so no file is overwritten.
     */
    private fun moveFiles(skipped: MutableList<String>, moves: List<CalibrationPlanner2.Move>): Int {
        var moved = 0
        moves.forEach { move ->
            try {
                if (!move.from.exists()) {
                    skipped += "${move.from.fileName}: already moved (gone since the plan was computed)"
                    return@forEach
                }
                if (move.to.exists()) {
                    skipped += "${move.to.fileName} already exists in ${move.to.parent?.fileName}"
                    return@forEach
                }
                Files.createDirectories(move.to.parent)
                Files.move(move.from, move.to)
                moved += 1
            } catch (error: Exception) {
                skipped += "${move.from.fileName}: ${error.message ?: error::class.simpleName}"
            }
        }
        return moved
    }

    // Returns why a path must be kept because a failed copy still depends on it,
    // or null when it may be removed.
    private fun findBlockingCopy(copies: List<CalibrationPlanner2.Copy>, path: Path): String? {
        // With both sides normalized, the component-wise startsWith matches the path itself or
        // anything beneath it, so a source /data/flats/f1.fits blocks /data/flats but not
        // /data/flatsOld.
        val cleared = path.toAbsolutePath().normalize()
        copies.forEach { copy ->
            if (copy.from.toAbsolutePath().normalize().startsWith(cleared)) {
                return "${copy.from.fileName} could not be copied out of it"
            }
            val name = copy.to.fileName ?: return@forEach
            // The name check applies only when neither source nor destination exists, because the
            // file at the path may then be the last remaining copy.
            val destinationLands = Files.exists(copy.to) || Files.exists(copy.from)
            // Example: a failed copy of a missing /in/mf.fits to /out/mf.fits blocks /old/mf.fits
            // by name, and blocks /old when it contains mf.fits.
            if (!destinationLands &&
                (cleared.fileName == name ||
                    (cleared.isDirectory() && Files.exists(cleared.resolve(name))))
            ) {
                val destination = copy.to.parent?.fileName ?: "the destination"
                return "its $name is the only live copy while $destination did not receive one"
            }
        }
        return null
    }

    /**
     * Deletes the folder only when it lists no entries; any error, including a path that is not a
     * directory, gives false.
     */
    private fun removeEmptyFolder(path: Path): Boolean = runCatching {
        val isEmpty = Files.list(path).use { it.findFirst().isEmpty }
        if (isEmpty) Files.delete(path)
        isEmpty
    }.getOrDefault(false)

    private fun deleteFile(path: Path) {
        Files.delete(path)
    }
}
