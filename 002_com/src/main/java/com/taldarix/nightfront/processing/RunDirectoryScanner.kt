/*
 * Scans rig and run folders on disk and deletes emptied ones, turning most I/O failures into empty
 * results, flags or messages instead of exceptions. listArchiveFolders and runDirectoryInfo build
 * StampFolder and RunDirectory records from directory listings. deleteDirectories and
 * deleteRecursively remove folders, and deleteDirectories also reports what it removed.
 * relativePath and resolveSegments convert between paths and forward-slash strings.
 * describeIndexConflict uses relativePath to rewrite index records while holding
 * RigIndexStore.lock.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.DiscardPlanner.RunDirectory
import com.taldarix.nightfront.processing.DiscardPlanner.StampFolder
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator

object RunDirectoryScanner {

    // Counting every entry surfaces errors that only show up while iterating.
    fun isUnreadableDirectory(path: Path): Boolean =
        Files.exists(path) && try {
            Files.newDirectoryStream(path).use { it.count() }
            false
        } catch (e: Throwable) {
            true
        }

    fun listArchiveFolders(rigFolderPath: Path): List<StampFolder> {
        // A missing rig folder gives an empty list, and so does a failure while listing it.
        if (!Files.exists(rigFolderPath)) return emptyList()
        return try {
            Files.newDirectoryStream(rigFolderPath).use { stream ->
                stream.filter { Files.isDirectory(it) }
                    .map { dir ->
                        val fileSizes = try {
                            Files.newDirectoryStream(dir).use { files ->
                                files.filter {
                                    // The manifest file is left out of the sizes, so a folder
                                    // holding frame1 and the manifest maps only frame1.
                                    Files.isRegularFile(it) &&
                                        it.fileName.toString() !=
                                        ".nightfront-discarded.json"
                                }
                                    .associate { it.fileName.toString() to Files.size(it) }
                            }
                        } catch (e: Throwable) {
                            null
                        }
                        StampFolder(
                            dir,
                            DiscardManifestStore.readManifest(dir),
                            fileSizes ?: emptyMap(),
                            unreadable = fileSizes == null,
                        )
                    }
            }
        } catch (e: Throwable) {
            emptyList()
        }
    }

    fun setEntryNames(path: Path): Set<String> {
        // Any failure and a missing path both give an empty set, so callers cannot tell an empty
        // folder from an unreadable one.
        return try {
            if (!Files.exists(path)) {
                emptySet()
            } else {
                Files.newDirectoryStream(path).use { stream ->
                    stream.map { it.fileName.toString() }.toSet()
                }
            }
        } catch (e: Throwable) {
            emptySet()
        }
    }

    fun containsRegularFile(path: Path): Boolean {
        if (!Files.exists(path)) return false
        return try {
            // The walk descends into every subfolder. An error during the walk returns true, so
            // content that cannot be checked counts as present.
            Files.walk(path).use { it.anyMatch(Files::isRegularFile) }
        } catch (e: Throwable) {
            true
        }
    }

    fun relativePath(rigFolderPath: Path, stampFolderPath: Path): String {
        val relative = try {
            // relativize throws when the two paths differ in kind or root. In that case the stamp
            // path is returned as it stands.
            rigFolderPath.relativize(stampFolderPath).toString()
        } catch (e: Throwable) {
            stampFolderPath.toString()
        }
        // Backslashes become slashes, so night1\flats becomes night1/flats on any platform.
        return relative.replace('\\', '/')
    }

    /**
     * Splits on either separator and drops empty segments, so "a//b/" and "\a\b" both resolve to
     * base/a/b.
     */
    fun resolveSegments(base: Path, relativePath: String): Path =
        relativePath.split('\\', '/')
            .filter { it.isNotEmpty() }
            .fold(base) { acc, segment -> acc.resolve(segment) }

    fun deleteRecursively(path: Path) {
        if (!Files.exists(path)) return
        // Reverse order places a child's path before its parent's, so contents are deleted before
        // their folders. Errors here are not caught.
        Files.walk(path).use { stream ->
            stream.sorted(Comparator.reverseOrder()).forEach(Files::delete)
        }
    }

    data class ArchivedDeletion(
        val removed: Int,
        val folderRemains: Boolean,
        val failures: List<String>,
    )

    /**
     * Missing directories are skipped without counting. Each failed delete, such as a non-empty
     * directory, is recorded as "name: reason".
     */
    fun deleteDirectories(rigFolderPath: Path, directories: List<Path>): ArchivedDeletion {
        var removedCount = 0
        val failures = mutableListOf<String>()
        for (dir in directories) {
            runCatching {
                if (Files.exists(dir)) {
                    Files.delete(dir)
                    removedCount++
                }
            }.onFailure { error ->
                val reason = error.message ?: error::class.simpleName
                failures += "${dir.fileName}: $reason"
            }
        }
        // Best effort: remove folders left empty, deepest first, the rig folder included.
        runCatching {
            // If the rig folder is already gone, the walk throws and runCatching skips the
            // cleanup.
            val dirs = Files.walk(rigFolderPath).use { stream ->
                stream.filter { Files.isDirectory(it) }
                    .sorted(Comparator.reverseOrder())
                    .toList()
            }
            // Deepest paths come first, so a chain of nested empty folders collapses in one pass
            // as each child's removal empties its parent.
            for (dir in dirs) {
                try {
                    Files.newDirectoryStream(dir).use { stream ->
                        if (!stream.iterator().hasNext()) Files.delete(dir)
                    }
                } catch (e: Throwable) {
                    // Vanished or unreadable; leave it.
                }
            }
        }
        /**
         * folderRemains is checked after the cleanup, so it reports whether the rig folder itself
         * was removed.
         */
        return ArchivedDeletion(
            removed = removedCount,
            folderRemains = Files.exists(rigFolderPath),
            failures = failures,
        )
    }

    fun runDirectoryInfo(rig: RigRunFolders, folders: List<Path>): List<RunDirectory> =
        ProcessingRunDirs.candidateRunDirs(rig, folders).flatMap { base ->
            try {
                Files.newDirectoryStream(base).use { stream ->
                    stream.filter(Files::isDirectory)
                        .map { dir ->
                            RunDirectory(
                                path = dir,
                                owner = ProcessingRunDirs.readRunOwner(dir),
                                sizeBytes = (DirectoryScanner.directorySize(dir) as? SizeResult.Ok)?.bytes ?: 0L,
                                unfinished = hasUnfinishedResults(dir),
                                ownerId = ProcessingRunDirs.readProjectId(dir),
                            )
                        }
                        .toList()
                }
            } catch (e: Throwable) {
                emptyList()
            }
        }

    fun unreadableRunDirs(rig: RigRunFolders, folders: List<Path>): List<String> =
        ProcessingRunDirs.candidateRunDirs(rig, folders)
            .filter { path -> isUnreadableDirectory(path) }
            .map { it.toString() }

    /**
     * True when a result file in [path] records `finishedAt` as null. A folder or file that
     * can't be read counts as unfinished.
     */
    fun hasUnfinishedResults(path: Path): Boolean {
        if (!Files.exists(path)) return false
        return try {
            // The glob matches any name containing "result" and ending in .json.
            Files.newDirectoryStream(path, "*result*.json").use { stream ->
                stream.any { file ->
                    val text = Files.readString(file)
                    // Spaces are stripped first, so "finishedAt": null also matches.
                    text.replace(" ", "").contains("\"finishedAt\":null")
                }
            }
        } catch (e: Throwable) {
            true
        }
    }

    /**
     * Points the master records in [destination]'s index from [oldPath] to [newPath].
     * Returns null when nothing had to change or the index was saved, else a warning that
     * the records still name [oldPath].
     */
    fun describeIndexConflict(
        destination: RigFolder,
        oldPath: Path,
        newPath: Path,
    ): String? {
        // Loading, rebasing and saving all run under the lock, so no other holder of the lock can
        // change the index between this load and this save.
        return synchronized(RigIndexStore.lock) {
            val snapshot = RigIndexStore.load(destination)
            val loadError = snapshot.message
            if (loadError != null) {
                return "${destination.name}'s nightfront-processing.json could not be read " +
                    "($loadError), so its master records still name " +
                    relativePath(destination.path, oldPath)
            }
            // Both paths are passed in the same destination-relative, forward-slash form that
            // relativePath produces.
            val plan = snapshot.index.rebasePaths(
                relativePath(destination.path, oldPath),
                relativePath(destination.path, newPath),
            )
            if (plan.collisions.isNotEmpty()) {
                val frames = plan.collisions.joinToString(", ") { "\"$it\"" }
                return "${destination.name}'s index already holds master annotations for $frames, " +
                    "so this project's master records still name " +
                    relativePath(destination.path, oldPath)
            }
            // When rebasePaths returns the same index instance, it is treated as unchanged and
            // nothing is written.
            if (plan.index === snapshot.index) return null
            val saveError = RigIndexStore.saveIndex(destination, plan.index)
            // This if-expression is the value of the synchronized block, so it becomes the
            // method's result.
            if (saveError != null) {
                "${destination.name}'s index could not be written ($saveError), so its master " +
                    "records still name " + relativePath(destination.path, oldPath)
            } else {
                null
            }
        }
    }
}
