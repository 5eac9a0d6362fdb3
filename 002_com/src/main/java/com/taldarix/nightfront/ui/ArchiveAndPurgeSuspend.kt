/*
 * Moves a project folder to its archive location, then works inside the moved copy: it deletes the
 * selected cache rows, zips the chosen run folders and removes the files each zip took in, and
 * finally deletes discarded copies and run directories outside the project. Outcomes are appended
 * to three caller-owned lists: done for progress, failures for errors and warnings for things left
 * in place. The move must come first, because every later project path is resolved against
 * move.to. Each deletion is wrapped in runCatching so one failure is recorded and the rest
 * continue. The directory creation and the move are not wrapped, so if either throws, the whole
 * run ends.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.ArchivePlanner
import com.taldarix.nightfront.processing.CachePlanner
import com.taldarix.nightfront.processing.DiscardPlanner
import com.taldarix.nightfront.processing.FolderArchiver
import com.taldarix.nightfront.processing.FolderArchiver.ArchiveResult
import com.taldarix.nightfront.processing.RunDirectoryScanner
import java.io.File
import kotlin.io.path.createDirectories
import kotlin.io.path.moveTo
import kotlinx.coroutines.CoroutineScope

internal class ArchiveAndPurgeSuspend(
    private val move: ArchivePlanner.ArchivePlan.Move,
    private val done: MutableList<String>,
    private val view: ProjectView,
    private val rows: List<CachePlanner.Row>,
    private val failures: MutableList<String>,
    private val toZip: Set<String>,
    private val warnings: MutableList<String>,
    private val plan: DiscardPlanner.DiscardPlan,
    private val selectedNames: Set<String>,
    private val blinkReviewer: BlinkReviewer,
) {

    suspend fun runWith(scope: CoroutineScope) {
        // Creates any missing parent directories, because moveTo cannot create them. Without an
        // overwrite flag, moveTo throws if move.to already exists.
        move.to.parent.createDirectories()
        move.from.moveTo(move.to)
        done += "archived to ${move.to.parent.fileName}${File.separator}${move.to.fileName}${File.separator}"
        // A message is returned only when there is a conflict, and only that message is recorded.
        // A null result adds nothing.
        RunDirectoryScanner.describeIndexConflict(view.rig.folder, move.from, move.to)
            ?.let(failures::add)
        // Only rows the user selected are deleted, and their paths are resolved under the new
        // location. For example, a row with sizeBytes 1_500_000_000 is reported as "1.50 GB".
        rows.filter { it.name in selectedNames }.forEach { row ->
            val directory = RunDirectoryScanner.resolveSegments(move.to, row.name)
            runCatching { RunDirectoryScanner.deleteRecursively(directory) }
                .onSuccess { done += (if (row.purge) "purged " else "deleted ") + row.name + " (${"%.2f".format(row.sizeBytes / 1e9)} GB)" }
                .onFailure { failures += row.name + ": " + (it.message ?: "could not be removed") }
        }
        // Zip each chosen run folder next to itself, then delete the
        // files that went into the archive.
        toZip.forEach { run ->
            val directory = RunDirectoryScanner.resolveSegments(move.to, run)
            // The zip sits beside the folder, so a folder named runA gets runA.zip in the same
            // parent.
            val target = directory
                .resolveSibling(directory.fileName.toString() + ".zip")
            // The cancellation check is true once the reviewer reports itself disabled.
            when (val result = FolderArchiver.archiveFolder(
                source = directory,
                destination = target,
                isCancelled = { !blinkReviewer.isEnabled() },
            )) {
                is ArchiveResult.Archived -> {
                    // Only the files listed in archivedFiles are deleted. A file that is not in
                    // that list stays, and it keeps its folder in place.
                    val folded = RunDirectoryScanner.deleteDirectories(
                        rigFolderPath = directory,
                        directories = result.archivedFiles,
                    )
                    done += (
                        "zipped " + run + " to " + target.fileName +
                            " (" + "%.2f".format(result.sourceBytes / 1e9) + " → " +
                            "%.2f".format(result.archiveBytes / 1e9) + " GB)"
                        )
                    if (folded.folderRemains) {
                        warnings += run + " still exists — files appeared in it" +
                            " after the archive was listed and were NOT zipped," +
                            " so they were not deleted either"
                    }
                    // The message gives the full count but quotes at most three errors. With 5
                    // failures it reads "5 archived file(s)…", lists three errors and ends with ";
                    // …".
                    if (folded.failures.isNotEmpty()) {
                        failures += run + ": " + folded.failures.size +
                            " archived file(s) could not be deleted (" +
                            folded.failures.take(3)
                                .joinToString("; ") +
                            (if (folded.failures.size > 3) "; …" else "") +
                            ")"
                    }
                }

                is ArchiveResult.Refused -> {
                    // A refused folder is left untouched and nothing in it is deleted.
                    failures += run + " was not zipped: " + result.reason
                }
            }
        }
        // Reclaim the discarded copies outside the project.
        var reclaimed = 0L
        // reclaimed adds the size of an item only when its deletion succeeds.
        plan.discardedCopies.forEach { copy ->
            runCatching { RunDirectoryScanner.deleteRecursively(copy.path) }
                .onSuccess { reclaimed += copy.sizeBytes }
                .onFailure { failures += copy.path.fileName.toString() + ": " + (it.message ?: "could not be removed") }
        }
        // …and the run directories; one in which a run has started
        // since is left alone.
        plan.runDirectories.forEach { directory ->
            if (RunDirectoryScanner.hasUnfinishedResults(directory.path)) {
                warnings += directory.path.fileName.toString() +
                    ": a run started in it since — left alone"
                // Skips only this directory and goes on to the next one.
                return@forEach
            }
            runCatching { RunDirectoryScanner.deleteRecursively(directory.path) }
                .onSuccess { reclaimed += directory.sizeBytes }
                .onFailure { failures += directory.path.fileName.toString() + ": " + (it.message ?: "could not be removed") }
        }
        // With nothing reclaimed, no line is added. For example, 2_500_000_000 bytes is reported
        // as "2.50 GB".
        if (reclaimed > 0L) {
            done += "reclaimed ${"%.2f".format(reclaimed / 1e9)} GB outside the project"
        }
    }

}
