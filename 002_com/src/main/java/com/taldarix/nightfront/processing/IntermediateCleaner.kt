package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.absolute
import kotlin.io.path.deleteIfExists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

/**
 * Finds and removes intermediate files under processing folders, and prunes the
 * empty directories left behind.
 */
object IntermediateCleaner {

    /** Names of the intermediate subfolders looked for in each object folder. */
    private val intermediateDirs = listOf("staged", "sirilwork")

    /** Suffixes of files that cleanup leaves in place. */
    private val transientSuffixes = listOf(".json", ".js", ".ssf", ".log")

    /** Whether the file name of [path] ends with one of [transientSuffixes], ignoring case. */
    fun isTransientFile(path: Path): Boolean {
        val fileName = path.fileName?.toString() ?: return false
        return transientSuffixes.any { suffix -> fileName.endsWith(suffix, ignoreCase = true) }
    }

    /**
     * Regular files under [root] that cleanup may delete. Files under [protectedRoot]
     * are excluded, compared both lexically and by real path.
     */
    fun findCleanCandidates(root: Path, protectedRoot: Path? = null): List<Path> {
        if (!root.isDirectory()) return emptyList()

        val protectedPaths = protectedRoot?.let {
            listOfNotNull(
                it.absolute().normalize(),
                runCatching { it.toRealPath() }.getOrNull(),
            ).distinct()
        }
        val rootAbsolute = root.absolute().normalize()
        val rootReal = runCatching { root.toRealPath() }.getOrNull()

        return runCatching {
            Files.walk(root).use { stream ->
                stream
                    .filter { it.isRegularFile() }
                    .filter { !isTransientFile(it) }
                    .filter { !remoteJobsComponent(rootAbsolute, it) }
                    .filter { !containsMaintenanceDirectory(rootAbsolute, it) }
                    .filter { candidate ->
                        if (protectedPaths == null) {
                            true
                        } else {
                            runCatching {
                                val logical = candidate.absolute().normalize()
                                val physical = rootReal?.resolve(rootAbsolute.relativize(logical).toString())
                                protectedPaths.none { protected ->
                                    logical.startsWith(protected) ||
                                        (physical?.startsWith(protected) == true)
                                }
                            }.getOrDefault(true)
                        }
                    }
                    .toList()
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Whether the first component of [path], relative to [root], is `remote jobs`
     * (ignoring case).
     */
    fun remoteJobsComponent(root: Path, path: Path): Boolean =
        runCatching {
            val relative = root.absolute().normalize()
                .relativize(path.absolute().normalize())
            relative.nameCount > 0 &&
                relative.getName(0).toString().equals("remote jobs", ignoreCase = true)
        }.getOrDefault(false)

    /** Whether any component of [path], relative to [root], is `.nightfront` (ignoring case). */
    fun containsMaintenanceDirectory(root: Path, path: Path): Boolean =
        runCatching {
            root.absolute().normalize()
                .relativize(path.absolute().normalize())
                .any { component ->
                    component.toString().equals(".nightfront", ignoreCase = true)
                }
        }.getOrDefault(false)

    /**
     * Deletes empty directories under [root], deepest first. [root] itself, remote-job
     * folders and maintenance directories are left alone.
     */
    fun pruneEmptyDirs(root: Path) {
        runCatching {
            Files.walk(root).use { stream ->
                stream.filter { it.isDirectory() }
                    .toList()
                    .sortedWith(compareBy<Path> { it.nameCount }.reversed())
                    .filter { it != root }
                    .filter { !remoteJobsComponent(root, it) }
                    .filterNot { containsMaintenanceDirectory(root, it) }
                    .forEach { dir ->
                        runCatching {
                            val empty = Files.list(dir).use { listing -> !listing.findAny().isPresent }
                            if (empty) dir.deleteIfExists()
                        }
                    }
            }
        }
    }

    /** Why a cleanup action can't run right now, or null when it can. */
    fun describeAvailability(currentRun: String?, step: ProcessingStep): String? =
        when {
            currentRun != null -> "Available when the current run finishes."
            step.isAvailable ->
                "Available when the current run finishes (${step.displayName ?: "another run"})."
            else -> null
        }

    data class CleanOutcome(val removed: Int, val bytes: Long, val failures: Int)

    /**
     * Deletes the clean candidates found under each of [paths], counting removed files,
     * their bytes and failed deletions.
     */
    fun deleteFiles(paths: List<Path>): CleanOutcome {
        var removed = 0
        var bytes = 0L
        var failures = 0
        paths.forEach { path ->
            findCleanCandidates(path).forEach { file ->
                val size = runCatching { Files.size(file) }.getOrDefault(0L)
                val deleted = runCatching { file.deleteIfExists() }.getOrDefault(false)
                if (deleted) {
                    removed++
                    bytes += size
                } else {
                    failures++
                }
            }
        }

        // Only after all files are gone: prune the directories left empty.
        paths.forEach(::pruneEmptyDirs)
        return CleanOutcome(removed, bytes, failures)
    }

    /**
     * Existing intermediate directories in the subfolders of [folder]. [protectedRoot]
     * and subfolders holding a `.nightfront-keep` marker are skipped.
     */
    fun findIntermediateDirs(folder: Path, protectedRoot: Path): List<Path> {
        if (!folder.isDirectory()) return emptyList()
        return runCatching {
            Files.list(folder).use { stream ->
                stream.filter { it.isDirectory() }
                    .filter { isNotSameFile(protectedRoot, it) }
                    .filter { !Files.exists(it.resolve(".nightfront-keep")) }
                    .toList()
            }.flatMap { object_ ->
                intermediateDirs.map { object_.resolve(it) }.filter { it.isDirectory() }
            }
        }.getOrElse { emptyList() }
    }

    private fun isNotSameFile(protectedRoot: Path, candidate: Path): Boolean =
        runCatching { !Files.isSameFile(candidate, protectedRoot) }.getOrDefault(true)
}
