package com.taldarix.nightfront.processing

import java.nio.file.CopyOption
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Moves every regular file left in a staging folder into a landing folder,
 * keeping the staged relative layout, and matches staged files to landed ones
 * by name.
 */
object StagingMover {

    data class Moved(val staged: Path, val landed: Path)

    data class Failure(val staged: Path, val reason: String)

    /** The files that were moved and the files that could not be moved. */
    data class MoveReport(
        val moved: List<Moved>,
        val failures: List<Failure>,
    ) {
        fun toLandingMap(): Map<Path, Path> =
            moved.associate { it.staged to it.landed }
    }

    /**
     * Moves every regular file under [stagingDir] into the matching position
     * under [landingDir]. Directories are recreated as needed; emptied staging
     * directories are removed afterwards. The set of files to move is fully
     * enumerated before anything changes.
     */
    fun moveFiles(stagingDir: Path, landingDir: Path, log: (String) -> Unit): MoveReport {
        // A missing staging folder, or one that is a plain file, counts as an empty move rather
        // than a failure.
        if (!Files.isDirectory(stagingDir)) return MoveReport(emptyList(), emptyList())
        val moved = ArrayList<Moved>()
        val failures = ArrayList<Failure>()
        // One retry budget is shared by every move in this call, and its waits are logged once at
        // the end.
        val budget = FileRetry.RetryBudget()
        val walked = runCatching {
            // The whole list is collected before any move, so moving files and creating folders
            // cannot disturb the walk still in progress.
            Files.walk(stagingDir).use { paths -> paths.filter(Files::isRegularFile).toList() }
        }
        walked.exceptionOrNull()?.let { unreadable ->
            // An unreadable tree must never read as a clean (empty) move.
            return MoveReport(
                moved = emptyList(),
                failures = listOf(
                    Failure(
                        stagingDir,
                        unreadable.message ?: unreadable::class.simpleName ?: "unreadable",
                    ),
                ),
            )
        }
        for (source in walked.getOrThrow()) {
            // If relativize throws, the result becomes null, and the file is reported as a failure
            // instead of being placed.
            val relative = runCatching { stagingDir.relativize(source).toString() }.getOrNull()
            // An empty relative path would resolve the target to the landing folder itself.
            if (relative.isNullOrEmpty()) {
                failures.add(
                    Failure(source, "could not place it relative to the staging folder"),
                )
                continue
            }
            val target = landingDir.resolve(relative)
            runCatching {
                target.parent?.let(Files::createDirectories)
                FileRetry.moveWithRetry(
                    source,
                    target,
                    arrayOf<CopyOption>(StandardCopyOption.REPLACE_EXISTING),
                    budget,
                )
            }.onSuccess {
                moved.add(Moved(source, target))
            }.onFailure { failure ->
                failures.add(
                    Failure(source, failure.message ?: failure::class.simpleName ?: "move failed"),
                )
            }
        }
        // This runs even when some moves failed. Folders that still hold files are kept.
        removeEmptyDirectories(stagingDir)
        budget.describeWaits()?.let(log)
        return MoveReport(moved = moved, failures = failures)
    }

    /** One capture project: its staged root and its output folder. */
    data class ProjectScope(val projectRoot: Path, val outputRoot: Path)

    /**
     * Narrows [stagedPaths] by project: within each scope, a staged path is kept
     * only when one of its candidate names matches a file name in the scope's
     * output folder. A scope whose output names cannot be read keeps all of its
     * staged paths, and staged paths outside every scope are kept as well.
     */
    fun selectStagedPaths(
        stagedPaths: Set<Path>,
        scopes: List<ProjectScope>,
        namesOf: (Path) -> Set<String>? = ::fileNamesUnder,
    ): Set<Path> {
        if (stagedPaths.isEmpty() || scopes.isEmpty()) return stagedPaths
        val selected = LinkedHashSet<Path>()
        val claimed = LinkedHashSet<Path>()
        for (scope in scopes) {
            // startsWith compares whole path elements, not string prefixes. A path under several
            // project roots is claimed by each, and it is kept if any of them selects it.
            val staged = stagedPaths.filter { it.startsWith(scope.projectRoot) }
            if (staged.isEmpty()) continue
            claimed.addAll(staged)
            // A missing output folder gives an empty set, which drops every staged path in this
            // scope. Only an unreadable folder returns null, which keeps them all.
            val outputNames = namesOf(scope.outputRoot)
            if (outputNames == null) {
                selected.addAll(staged)
                continue
            }
            val destinations = outputNames.mapTo(LinkedHashSet()) { CaseFolder.normalize(it) }
            selected.addAll(
                staged.filter { path ->
                    CalibratedFileNamer.candidateNames(path).any { CaseFolder.normalize(it) in destinations }
                },
            )
        }
        /**
         * Selected paths come first in scope order, followed by paths that no scope claimed.
         */
        return selected + (stagedPaths - claimed)
    }

    /**
     * The file names of every regular file under [dir]. Null when the folder
     * cannot be read.
     */
    fun fileNamesUnder(dir: Path): Set<String>? = groupFilesByName(dir)?.values
        ?.flatten()
        ?.mapTo(LinkedHashSet()) { it.fileName.toString() }

    /**
     * Groups every regular file under [root] by its normalized name.
     * A missing folder groups to nothing; an unreadable one is null.
     */
    fun groupFilesByName(root: Path): Map<String, List<Path>>? {
        if (!Files.exists(root)) return emptyMap()
        return runCatching {
            Files.walk(root).use { paths ->
                paths.filter { Files.isRegularFile(it) }.toList()
                    .groupBy { CaseFolder.normalize(it.fileName.toString()) }
            }
        }.getOrNull()
    }

    /**
     * The landed files a sidecar could belong to: every file whose normalized
     * name matches one of the candidate names [CalibratedFileNamer] yields for it.
     */
    fun candidatesFor(sidecar: Path, landedByName: Map<String, List<Path>>): List<Path> =
        CalibratedFileNamer.candidateNames(sidecar)
            .flatMap { candidate -> landedByName[CaseFolder.normalize(candidate)].orEmpty() }
            .distinct()

    /**
     * [candidatesFor], narrowed by the first hint that matches a path element of
     * some candidate. When no hint narrows the set, the full set stands.
     */
    fun narrowCandidates(
        sidecar: Path,
        landedByName: Map<String, List<Path>>,
        identityHints: List<String?>,
    ): List<Path> {
        val candidates = candidatesFor(sidecar, landedByName)
        // With zero or one candidate there is nothing to narrow, so the hints are never consulted.
        if (candidates.size <= 1) return candidates
        // Nulls are dropped and repeated hints are tried once. The first hint that leaves any
        // match wins, even if several candidates remain.
        for (hint in identityHints.filterNotNull().distinct()) {
            val narrowed = candidates.filter { candidate ->
                candidate.any { FileNameSanitizer.sameFileName(it.toString(), hint) }
            }
            if (narrowed.isNotEmpty()) return narrowed
        }
        return candidates
    }

    /**
     * Staged files sorted by how many landed files they match: exactly one,
     * none, or several. Staged order is preserved.
     */
    data class CopyJoin(
        val single: Map<Path, Path>,
        val notCalibrated: List<Path>,
        val ambiguous: List<Path>,
    )

    fun classifyJoins(
        joinable: List<Path>,
        landedNamesByCase: Map<String, List<Path>>,
        movementProbes: (Path) -> List<String?>,
    ): CopyJoin {
        val single = LinkedHashMap<Path, Path>()
        val notCalibrated = ArrayList<Path>()
        val ambiguous = ArrayList<Path>()
        for (staged in joinable) {
            val candidates = narrowCandidates(
                sidecar = staged,
                landedByName = landedNamesByCase,
                identityHints = movementProbes(staged),
            )
            when (candidates.size) {
                0 -> notCalibrated.add(staged)
                1 -> single[staged] = candidates.single()
                // Several landed files match and no hint picks one.
                else -> ambiguous.add(staged)
            }
        }
        return CopyJoin(single, notCalibrated, ambiguous)
    }

    private fun removeEmptyDirectories(root: Path) {
        runCatching {
            Files.walk(root).use { paths ->
                paths.filter { Files.isDirectory(it) }
                    .toList()
            }
                .sortedWith(compareByDescending { it.nameCount })
                .forEach { dir ->
                    runCatching {
                        Files.newDirectoryStream(dir).use { entries ->
                            if (!entries.iterator().hasNext()) Files.delete(dir)
                        }
                    }
                }
        }
    }
}
