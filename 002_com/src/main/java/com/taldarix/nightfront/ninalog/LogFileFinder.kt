package com.taldarix.nightfront.ninalog

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/**
 * Which files a run should read: NINA logs and plan JSONs.
 *
 * In/out: paths in → path lists out; never parses content. Directories expand to their own
 * non-directory children (plus, for plans, the `replan-history/` subdirectory); explicit files
 * pass through.
 *
 * Public API:
 * - [findLogFiles] — the `*.log` children of any directories, plus explicit files.
 * - [findPlanFiles] — the plan JSONs of any directories plus their `replan-history/`, plus
 *   explicit files.
 * - [isPlanFileName] — the plan-file policy for a bare name.
 */
object LogFileFinder {

    /**
     * The .log suffix matches in any case. Explicit files are not filtered.
     */
    fun findLogFiles(paths: List<Path>): List<Path> =
        expandPaths(paths) { it.name.endsWith(".log", ignoreCase = true) }

    /**
     * [paths] may mix directories (expanded) and explicit files. From a directory, this gathers
     * the top-level plan JSONs plus those in its `replan-history/` subdirectory. Explicit files
     * pass through untouched.
     */
    fun findPlanFiles(paths: List<Path>): List<Path> {
        // The linked set drops equal paths listed twice, directly or via their directory, and
        // keeps first-seen order.
        val out = linkedSetOf<Path>()
        for (path in paths) {
            if (path.isDirectory()) {
                val dir = path
                // Only direct children count. No subdirectory other than replan-history is
                // searched.
                out += dir.listSortedFiles().filter { isPlanFileName(it.name) }
                val replanHistory = dir.resolve("replan-history")
                if (replanHistory.isDirectory()) {
                    // History plans follow the directory's own plans, and each group is sorted by
                    // name.
                    out += replanHistory.listSortedFiles().filter { isPlanFileName(it.name) }
                }
            } else {
                // Explicit files skip isPlanFileName and aren't checked for existence. A missing
                // path is not a directory, so it passes through too.
                out.add(path)
            }
        }
        return out.toList()
    }

    /**
     * The plan-file policy: a plan file is a `.json` whose name contains `NightFrontPlan`
     * (any case) or starts with `TargetsForTonight_`, but never a `.progress.json` or
     * `.authorship.json` file.
     */
    fun isPlanFileName(name: String): Boolean =
        name.endsWith(".json", ignoreCase = true) &&
            !name.endsWith(".progress.json", ignoreCase = true) &&
            !name.endsWith(".authorship.json", ignoreCase = true) &&
            (name.contains("NightFrontPlan", ignoreCase = true) ||
                name.startsWith("TargetsForTonight_"))

    private fun expandPaths(paths: List<Path>, accept: (Path) -> Boolean): List<Path> {
        val out = linkedSetOf<Path>()
        for (path in paths) {
            if (path.isDirectory()) {
                out += path.listSortedFiles().filter(accept)
            } else {
                out.add(path)
            }
        }
        return out.toList()
    }

    /** The non-directory children of this directory, sorted by name. */
    private fun Path.listSortedFiles(): List<Path> =
        Files.list(this).use { stream ->
            stream.filter { !it.isDirectory() }.sorted(compareBy<Path> { it.name }).toList()
        }
}
