/*
 * Lists the project folders of a rig folder and derives standard paths inside them. scanFolder
 * gathers visible top-level subdirectories, skipping hidden, channel, archive, session and transit
 * folders. When the rig is managed, it also gathers subdirectories of each state's status folder,
 * tagged with that state. Top-level projects that EmptyCopyCleaner reports against the managed
 * ones are split off as leftovers. listEntries and listLinkedEntries each run a full scan and keep
 * one half, and the path helpers build on listEntries.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Returns projects sorted by lowercase name and leftovers kept apart, so a folder appears in only
 * one list.
 */
private fun scanFolder(
    rig: RigFolder,
    channelFolderName: String,
    configuredArchiveFolderName: String,
    directoryManagerFolderName: String
): ProjectSet {
    // A missing rig path gives an empty result instead of letting newDirectoryStream throw.
    if (!Files.isDirectory(rig.path)) return ProjectSet(emptyList(), emptyList())

    // use closes the stream, so toList must run inside the block to finish iterating first.
    val topLevelProjects = Files.newDirectoryStream(rig.path).use { entries ->
        entries
            .filter { entry ->
                Files.isDirectory(entry) &&
                    !entry.name.startsWith(".") &&
                    !entry.name.equals(channelFolderName, ignoreCase = true) &&
                    !entry.name.equals("archive", ignoreCase = true) &&
                    (configuredArchiveFolderName.isBlank() ||
                        !entry.name.equals(configuredArchiveFolderName.trim(), ignoreCase = true)) &&
                    !SessionFolders.isFolderName(entry.name) &&
                    !TransitWindows.isTransitFolderName(entry.name)
            }
            .map { entry ->
                ProjectFolder(
                    rig = rig,
                    path = entry,
                    name = entry.fileName.toString()
                )
            }
            .toList()
    }

    val managedProjects = if (SessionFolders.isManagedFolder(rig.path, directoryManagerFolderName)) {
        // Status folders are read in FolderState.entries order, and a state with no status
        // directory adds nothing.
        FolderState.entries.flatMap { state ->
            val statusFolder = SessionFolders.findStatusDirectory(rig.path, state)
                ?: return@flatMap emptyList<ProjectFolder>()

            Files.newDirectoryStream(statusFolder).use { entries ->
                entries
                    .filter { entry -> Files.isDirectory(entry) && !entry.name.startsWith(".") }
                    .map { entry ->
                        ProjectFolder(
                            rig = rig,
                            path = entry,
                            name = entry.fileName.toString(),
                            status = state
                        )
                    }
                    .toList()
            }
        }
    } else {
        emptyList()
    }

    val duplicateEmptySessionProjects = EmptyCopyCleaner.findEmptyCopies(
        projects = topLevelProjects,
        destinations = managedProjects
    )
    // A path set makes each membership test in the filter below a hash lookup.
    val cleanupCandidatePaths = duplicateEmptySessionProjects.mapTo(HashSet()) { project -> project.path }
    val visibleTopLevelProjects = topLevelProjects.filterNot { project -> project.path in cleanupCandidatePaths }
    // Ties on name are broken by status, with -1 for no status. For example, top-level "M31" (-1)
    // sorts before managed "m31" whose state ordinal is 0.
    val primaryProjects = (visibleTopLevelProjects + managedProjects).sortedWith(
        compareBy({ it.name.lowercase() }, { it.status?.ordinal ?: -1 })
    )

    return ProjectSet(
        projects = primaryProjects,
        leftovers = duplicateEmptySessionProjects.sortedBy { it.name.lowercase() }
    )
}

/**
 * Returns the non-hidden subdirectories of the root sorted case-insensitively, or an empty list if
 * the root is not a directory.
 */
fun listFolders(root: ProjectsRoot): List<RigFolder> {
    if (!Files.isDirectory(root.path)) return emptyList()

    val folders = Files.newDirectoryStream(root.path).use { entries ->
        entries
            .filter { entry -> Files.isDirectory(entry) && !entry.name.startsWith(".") }
            .map { entry ->
                RigFolder(
                    path = entry,
                    name = entry.fileName.toString()
                )
            }
            .toList()
    }

    return folders.sortedBy { it.name.lowercase() }
}

/**
 * Each call rescans the disk, and so does listLinkedEntries, so results can differ between calls.
 */
fun listEntries(
    rig: RigFolder,
    channelFolderName: String,
    configuredArchiveFolderName: String,
    directoryManagerFolderName: String
): List<ProjectFolder> =
    scanFolder(rig, channelFolderName, configuredArchiveFolderName, directoryManagerFolderName).projects

fun listLinkedEntries(
    rig: RigFolder,
    channelFolderName: String,
    configuredArchiveFolderName: String,
    directoryManagerFolderName: String
): List<LeftoverFolder> =
    scanFolder(rig, channelFolderName, configuredArchiveFolderName, directoryManagerFolderName).leftovers

fun resolveChild(project: ProjectFolder, channelFolderName: String): Path =
    project.path.resolve(channelFolderName)

fun resolveNamed(project: ProjectFolder, folderName: String): Path =
    project.path.resolve(folderName)

fun resolveFolder(rig: RigFolder, channelFolderName: String): Path =
    rig.path.resolve(channelFolderName)

/**
 * The rig's channel folder comes first, then each project's Calibration and exposure paths in
 * project order; two projects give five paths.
 */
fun listPaths(
    rig: RigFolder,
    channelFolderName: String,
    exposureFolderName: String,
    configuredArchiveFolderName: String,
    directoryManagerFolderName: String
): List<Path> =
    listOf(resolveFolder(rig, channelFolderName)) +
        listEntries(rig, channelFolderName, configuredArchiveFolderName, directoryManagerFolderName).flatMap { project ->
            listOf(calibrationPath(project), resolveChild(project, exposureFolderName))
        }

fun listResolvedPaths(
    rig: RigFolder,
    channelFolderName: String,
    configuredArchiveFolderName: String,
    folderName: String,
    directoryManagerFolderName: String
): List<Path> =
    listEntries(rig, channelFolderName, configuredArchiveFolderName, directoryManagerFolderName).map { project -> resolveNamed(project, folderName) }

fun resolveBelow(project: ProjectFolder, folderName: String): Path = project.path.resolve(folderName)

fun calibrationPath(project: ProjectFolder): Path =
    project.path.resolve("Calibration")

/**
 * A blank or whitespace-only name falls back to "Stacked".
 */
fun stackedPath(project: ProjectFolder, stackingFolderName: String): Path =
    project.path.resolve(stackingFolderName.trim().ifEmpty { "Stacked" })

/**
 * Matching lowercases each segment, so excludedNames must hold lowercase names. For example, root
 * /r, path /r/Darks/a.fit and {"darks"} give relative Darks/a.fit; index 0 is "darks", so the
 * result is true.
 */
fun hasExcludedSegment(path: Path, root: Path, excludedNames: Set<String>): Boolean {
    if (excludedNames.isEmpty()) return false

    // A path outside root is checked across all of its segments.
    val relative = if (path.startsWith(root)) root.relativize(path) else path
    // Only directory segments are checked; the last name is skipped.
    for (index in 0 until relative.nameCount - 1) {
        val name = relative.getName(index).toString().lowercase()
        if (name in excludedNames) return true
    }

    return false
}
