package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.InboxRouting.RigLayout
import java.io.File
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.name

/**
 * Finds and removes the empty copies of project folders that were left behind
 * after the project was moved elsewhere. The manifest file does not count as
 * content, because the move leaves it behind too.
 */
internal object EmptyCopyCleaner {

    /**
     * Every file below [path], recursively, minus the manifest, relative to
     * [path] and sorted. Null when a frame is found or the tree cannot be read.
     */
    fun listRelativeFiles(path: Path): List<String>? = try {
        // Both sides are normalized so the manifest is recognised however the walked path is
        // spelled.
        val metaFile = path.resolve(".nightfront-project.json").normalize()
        val files = ArrayList<String>()
        Files.walk(path).use { stream ->
            for (file in stream.iterator()) {
                // Links are not followed, so a symlink to a folder is listed as a file and keeps
                // the folder from counting as empty.
                if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) continue
                // A folder that still holds frames is not an empty copy.
                if (file.extension.lowercase() in ScanConstants.supportedExtensions()) return null
                // Kept relative to path, e.g. "sub/notes.txt", which is how the files appear in
                // user messages.
                if (file.normalize() != metaFile) files.add(path.relativize(file).toString())
            }
        }
        // Sorted so the first five named in messages come in a fixed order.
        files.sorted()
    } catch (e: IOException) {
        // An unreadable tree is treated like one with frames, so findEmptyCopies skips the folder.
        null
    } catch (e: UncheckedIOException) {
        // Files.walk reports errors met during iteration this way.
        null
    } catch (e: SecurityException) {
        null
    }

    /**
     * Pairs each of [projects] with a namesake among [destinations] and keeps
     * those whose own folder holds no frames.
     */
    fun findEmptyCopies(projects: List<ProjectFolder>, destinations: List<ProjectFolder>): List<LeftoverFile> {
        if (projects.isEmpty() || destinations.isEmpty()) return emptyList()

        // Destinations in status order, so the first one of a name wins.
        val byStatus = destinations
            .sortedWith(FolderStatusComparator())

        // groupBy keeps the sorted order within each group, so firstOrNull picks the namesake with
        // the lowest status ordinal.
        val namesakes = byStatus.groupBy { CaseFolder.normalize(it.name) }

        // A project with no namesake, or whose listing is null, gives no entry.
        return projects.mapNotNull { project ->
            val namesake = namesakes[CaseFolder.normalize(project.name)]?.firstOrNull()
                ?: return@mapNotNull null
            listRelativeFiles(project.path)?.let { LeftoverFile(project.rig, project.path, project.name, namesake, it) }
        }
    }

    /** Explains to the user why this folder is listed. */
    fun describeEmptyCopy(leftover: LeftoverFile): String = buildString {
        append("${displayPath(leftover)} is an empty copy of ${folderLabel(leftover)}, probably left behind after the folder was moved ")
        append("(e.g. by a file-sync client). If a sync client mirrors this folder, delete its local copy first, ")
        append("or it will upload the folder again.")
        if (!leftover.hasNoOtherFiles()) {
            val others = leftover.otherFiles
            append(" It still holds ${others.size} file(s), so NightFront will not remove it: ")
            // With 8 other files, five are named and then " and 3 more".
            append(others.take(5).joinToString(", "))
            val more = others.size - 5
            if (more > 0) append(" and $more more")
            append(". Check them, delete the folder by hand, then Rescan.")
        }
    }

    /**
     * Removes [leftover] and everything beneath it. Returns null on success,
     * otherwise the message to show the user.
     */
    fun tryRemoveEmptyCopy(
        leftover: LeftoverFile,
        layout: RigLayout,
    ): String? {
        val label = displayPath(leftover)

        // The folder is listed again instead of trusting the scan, and a failure becomes the user
        // message instead of an exception.
        val currentLeftovers = try {
            listLinkedEntries(layout.rig, layout.libraryFolder, layout.completedFolder, layout.folderLayout)
        } catch (e: Exception) {
            return "$label was not removed: ${layout.rig.path} could not be listed (${e.message ?: e::class.simpleName})."
        }

        // What is really there now decides: the folder may have gained frames
        // since the scan, or its namesake may have moved.
        val current = currentLeftovers.firstOrNull { it.path.normalize() == leftover.path.normalize() }
            ?: return "$label was not removed: it is no longer an empty copy of a project (it may hold frames now, or its namesake moved). Rescan to see it as it is."

        if (!current.hasNoOtherFiles()) {
            return "$label was not removed: it holds ${current.otherFiles.size} other file(s) " +
                "(${current.otherFiles.take(5).joinToString(", ")}). " +
                "Check them, delete the folder by hand, then Rescan."
        }

        // The manifest may stay behind in the folder and is deleted with it.
        val manifest = current.path.resolve(".nightfront-project.json").normalize()

        // Leaves first: `Files.delete` does not recurse.
        try {
            // The walk is collected inside use, so its directory handles are closed before
            // anything is deleted.
            val entries = Files.walk(current.path).use { it.toList() }
                .sortedWith(PathDepthComparator())

            // All entries are checked before the first delete, so a file that arrived since the
            // re-list stops the removal with nothing deleted.
            val stray = entries.firstOrNull {
                !Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) && it.normalize() != manifest
            }
            if (stray != null) {
                return "$label was not removed: ${current.path.relativize(stray)} appeared in it. Check it, then Rescan."
            }

            // Deepest first: for root A holding A/x/m.json, the order is A/x/m.json, A/x, A.
            for (entry in entries) {
                try {
                    Files.delete(entry)
                } catch (e: NoSuchFileException) {
                    // Already gone; nothing left to delete.
                }
            }
            // Null means every entry, the root last, is gone.
            return null
        } catch (e: DirectoryNotEmptyException) {
            // This catch must come before IOException, which it extends. Earlier entries may
            // already be deleted, hence "partly".
            return "$label was only partly removed: ${e.file ?: "a folder"} is no longer empty. Check it, then Rescan."
        } catch (e: IOException) {
            return "$label could not be removed: ${e.message ?: e::class.simpleName}. Rescan to see what is left."
        } catch (e: UncheckedIOException) {
            // Raised by the walk's stream while it is read.
            return "$label could not be removed: ${e.cause?.message ?: e.message}. Rescan to see what is left."
        }
    }

    private fun displayPath(leftover: LeftoverFile): String =
        "${leftover.rig.path}${File.separator}${leftover.name}"

    /** The namesake's status folder and name. */
    private fun folderLabel(leftover: LeftoverFile): String {
        val namesake = leftover.namesake
        // The namesake's actual parent folder name wins; the status folder name is used only when
        // the path has no parent.
        val statusFolder = namesake.path.parent?.name ?: namesake.status?.folderName ?: ""
        return "$statusFolder${File.separator}${namesake.name}"
    }

    /** Orders projects by status ordinal; those without a status come last. */
    private class FolderStatusComparator : Comparator<ProjectFolder> {
        /**
         * A null status maps to Int.MAX_VALUE and so sorts after every status.
         */
        override fun compare(a: ProjectFolder, b: ProjectFolder): Int =
            compareValues(a.status?.ordinal ?: Int.MAX_VALUE, b.status?.ordinal ?: Int.MAX_VALUE)
    }

    /** Deepest paths first, so that the folders come after their contents. */
    private class PathDepthComparator : Comparator<Path> {
        /**
         * The arguments are reversed for descending depth. Equal depths keep their walk order
         * because sortedWith is stable.
         */
        override fun compare(a: Path, b: Path): Int = compareValues(b.nameCount, a.nameCount)
    }
}
