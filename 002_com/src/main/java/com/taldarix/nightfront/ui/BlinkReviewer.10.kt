package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.FrameScan
import com.taldarix.nightfront.processing.ImportStaging
import com.taldarix.nightfront.processing.InboxMover
import com.taldarix.nightfront.processing.InboxRouting
import com.taldarix.nightfront.processing.IntakeCopier
import com.taldarix.nightfront.processing.LightRemovalPlanner
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.ProjectFolder
import com.taldarix.nightfront.processing.ProjectMerger
import com.taldarix.nightfront.processing.RunDirectoryScanner
import com.taldarix.nightfront.processing.StackedMaster
import com.taldarix.nightfront.processing.TargetRanking
import com.taldarix.nightfront.processing.resolveChild
import com.taldarix.nightfront.processing.resolveIntakeDir
import com.taldarix.nightfront.processing.resolveNamed
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.withContext

/**
 * Blink‑review flow.
 *
 * Works out what a blink commit would move, builds the processing route plan, stages copied
 * frames and dry-runs merges of stacked output between projects.
 */
internal class BlinkReviewer {

    /**
     * Works out, off the calling context, what committing the blink verdicts would move and posts
     * the result together with the stacked masters that integrated a frame due for removal. On
     * failure the error is reported and [source]'s window update is posted instead. The busy flag
     * is always cleared at the end.
     */
    class CommitBlinkJob(
        private val stackedMasters: List<StackedMaster>,
        private val blink: BlinkReviewer,
        private val source: BlinkFrameSource,
        private val verdicts: Map<Path, InboxMover.Verdict>,
        private val paths: List<Path>,
        private val indexNames: (Path) -> Map<String, List<Path>>,
        private val folder: Path,
        private val headers: Map<Path, FrameHeader>,
        private val namesIn: (Path) -> List<String>,
        private val label: String,
        private val destination: Path,
        private val includeHidden: Boolean,
    ) {

        suspend fun runSuspend() {
            try {
                val rows = withContext(kotlinx.coroutines.aa.d()) {
                    blinkFrameRows(
                        paths, indexNames, folder, source, headers, namesIn,
                        label, destination, includeHidden,
                    )
                }
                // Flag every stacked master that integrated a frame this commit would remove.
                val doomedEpochs = rows
                    .filter { it.plan is LightRemovalPlanner.RemovalPlan.Removal }
                    .mapNotNull { it.date?.toEpochMilli() }
                    .toSet()
                // When no removal has a date, the stacked masters are not scanned at all. A master
                // is flagged when any of its integrated epoch millis equals the capture time of a
                // frame planned for removal. Frames without a date can never flag a master.
                val decommissioned = if (doomedEpochs.isEmpty()) emptyList() else
                    stackedMasters.filter { stack ->
                        stack.integrated.any { frameEpochMillis -> frameEpochMillis in doomedEpochs }
                    }
                blink.postAction(CommitResult(source, rows, decommissioned, verdicts))
            } catch (c: CancellationException) {
                // Cancellation must be rethrown before the general Exception catch. Otherwise a
                // cancelled job would be reported as a failed commit and would post a window
                // update.
                throw c
            } catch (e: Exception) {
                // An exception with no message falls back to its class's simple name, so the
                // report still names something.
                val detail = e.message ?: e::class.simpleName
                blink.report("Could not work out what committing this blink would move: $detail")
                // The window update is built from the same verdicts, so the view keeps showing
                // them unchanged after the failure.
                blink.postUpdate(source.windowUpdate(verdicts))
            } finally {
                // This runs on success, on failure and on cancellation alike, so a cancelled job
                // never leaves the flag set.
                blink.setBusy(false)
            }
        }
    }

    /**
     * Dry run of moving the `from` project's [stackedName] output into the `to` project: lists the
     * regular files under both ends on disk and hands them, with the pending-intake state of both
     * projects and the rig, to [ProjectMerger.planMerge].
     */
    internal class StackedDiffBuilder(
        private val from: ProjectView,
        private val stackedName: String,
        private val to: ProjectView,
        private val rig: RigView,
    ) {

        suspend fun runSuspend(): ProjectMerger.MergeResult {
            // A missing folder, or one whose walk throws, counts as holding no files rather than
            // failing the dry run. The stream from Files.walk is closed by use.
            fun listFiles(folderPath: Path): List<Path> =
                if (!Files.exists(folderPath)) emptyList()
                else runCatching { Files.walk(folderPath).use { it.filter { p -> p.isRegularFile() }.toList() } }
                    .getOrDefault(emptyList())

            val outputSubfolder = rig.index.outputSubfolder
            // Only the derived folders that exist under the from project are passed on.
            val derivedDirs = listOf(outputSubfolder, "Stacked")
                .filter { Files.exists(from.folder.path.resolve(it)) }
            val fromPath = from.folder.resolveChild(stackedName)
            val toPath = to.folder.resolveChild(stackedName)
            // Destination paths are normalized into a set, so paths differing only by redundant
            // segments compare equal. Each pending-intake flag is true when that inbox holds any
            // regular file.
            return ProjectMerger.planMerge(
                ProjectMerger.MergeContext(
                    fromFolder = from.folder,
                    toFolder = to.folder,
                    fromName = from.match.name,
                    toName = to.match.name,
                    stackedName = stackedName,
                    markerFiles = listFiles(fromPath),
                    destinationFiles = listFiles(toPath)
                        .map { it.normalize() }
                        .toSet(),
                    derivedDirs = derivedDirs,
                    fromPendingIntake = RunDirectoryScanner.containsRegularFile(
                        from.folder.resolveNamed(rig.index.inboxSubfolder)
                    ),
                    toPendingIntake = RunDirectoryScanner.containsRegularFile(
                        to.folder.resolveNamed(rig.index.inboxSubfolder)
                    ),
                    rigPendingIntake = RunDirectoryScanner.containsRegularFile(
                        rig.folder.resolveIntakeDir()
                    ),
                )
            )
        }
    }

    /**
     * Builds the inbox route plan from every project's folder, name and ranking facts, together
     * with the staging names already in use.
     */
    class ProcessingBuildJob(
        private val projects: List<ProjectView>,
        private val blink: BlinkReviewer,
        private val rigLayout: InboxRouting.RigLayout,
        private val index: ProcessingIndex,
        private val staging: ImportStaging,
        private val scanEntries: List<FrameScan.ScanEntry>,
    ) {

        suspend fun runSuspend(): InboxRouting.RoutePlan {
            val allFolders = projects.map { it.folder }
            // If two projects share a folder, the later one's name and facts win.
            val projectNamesByFolder = projects.associate { it.folder to it.match.name }
            val factsByFolder = projects.associate {
                it.folder to ProcessingUtils.toSummary(it)
            }
            // getValue throws for a folder that is not among projects.
            val factsFor: (ProjectFolder) -> TargetRanking.TargetFacts = {
                factsByFolder.getValue(it)
            }
            val staged = blink.namesInUse()
            val knownProjectNames = InboxRouting.indexProjectNames(rigLayout, index)
            return InboxRouting.buildRoutePlan(
                staging, allFolders, projectNamesByFolder, staged,
                rigLayout, factsFor, knownProjectNames, scanEntries,
            )
        }
    }

    class CopyProgressJob(
        private val paths: List<Path>,
        private val request: CopyRequest,
        private val blink: BlinkReviewer,
    ) {

        /**
         * Logs one line per progress callback with the running done/total count and the current
         * name.
         */
        suspend fun runSuspend(): ImportStaging = IntakeCopier.stageBatch(
            paths, request.destination,
            onProgress = { done, total, name ->
                blink.log("Copying ($done/$total) $name")
            },
        )
    }

    /** Sets the busy flag. */
    private fun setBusy(busy: Boolean) {}

    /** Posts [action]. */
    private fun postAction(action: CommitAction) {}

    /** Posts [update]. */
    private fun postUpdate(update: WindowUpdate) {}

    /** Reports [message] to the status line. */
    private fun report(message: String) {}

    /** Writes a line to the log. */
    private fun log(message: String) {}

    /** The staging names already in use. */
    private fun namesInUse(): List<String> = emptyList()
}
