package com.taldarix.nightfront.ninalog

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Finds log files and NightFront plan files among the paths a side-load points at. A
 * directory contributes the matching files of its own top level; for plans, also those
 * in its `replan-history` folder.
 */
object PlanFileFinder {

    /**
     * The `.log` files behind [paths] — direct files as given, directories expanded to
     * the `.log` files of their top level.
     */
    fun planFiles(paths: List<Path>): List<Path> {
        // Only directory entries must end in `.log`. A path given directly is kept whatever its
        // name.
        return filesByKind(paths) { path -> isLog(path) }
    }

    /**
     * The plan files behind [paths] — direct files as given, directories expanded to the
     * files of their top level and of their `replan-history` folder whose names pass
     * [isPlanFileName].
     */
    fun collectPlanFiles(paths: List<Path>): List<Path> {
        // The insertion-ordered set drops a file reached twice, such as a folder given alongside
        // one of its files.
        val collected = mutableSetOf<Path>()
        paths.forEach { path ->
            if (Files.isDirectory(path)) {
                listFiles(path)
                    .filter { file -> isPlanFileName(file.name) }
                    .forEach { file -> collected += file }
                // Only this one subfolder is searched, and not recursively.
                val vault = path.resolve("replan-history")
                if (Files.isDirectory(vault)) {
                    listFiles(vault)
                        .filter { file -> isPlanFileName(file.name) }
                        .forEach { file -> collected += file }
                }
            } else {
                // A direct path is not checked against isPlanFileName, nor for existence.
                collected += path
            }
        }
        return collected.toList()
    }

    /**
     * Whether [name] is a plan file name: a `.json` name that is not a `.progress.json`
     * or `.authorship.json` sidecar, and contains `NightFrontPlan` or starts with
     * `TargetsForTonight_`.
     */
    fun isPlanFileName(name: String): Boolean = name.endsWith(".json", ignoreCase = true) &&
        !name.endsWith(".progress.json", ignoreCase = true) &&
        !name.endsWith(".authorship.json", ignoreCase = true) &&
        (name.contains("NightFrontPlan", ignoreCase = true) || name.startsWith("TargetsForTonight_"))

    private fun filesByKind(paths: List<Path>, isPlan: (Path) -> Boolean): List<Path> {
        val found = mutableSetOf<Path>()
        paths.forEach { path ->
            if (Files.isDirectory(path)) {
                listFiles(path).filter(isPlan).forEach { file -> found += file }
            } else {
                found += path
            }
        }
        return found.toList()
    }

    /** One directory's entries that are not directories, ordered by name. */
    private fun listFiles(dir: Path): List<Path> = Files.list(dir).use { stream ->
        stream.filter { path -> !Files.isDirectory(path) }.sorted(compareBy { path -> path.name }).toList()
    }

    /**
     * The extension test ignores case, so `.LOG` matches too.
     */
    private fun isLog(path: Path): Boolean = path.name.endsWith(".log", ignoreCase = true)
}
