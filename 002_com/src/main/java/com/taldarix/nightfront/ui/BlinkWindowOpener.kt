package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.BlinkDraftMatcher
import com.taldarix.nightfront.processing.BlinkDraftStore
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.InboxMover
import com.taldarix.nightfront.processing.SortMode
import com.taldarix.nightfront.ui.components.BlinkFrame
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the blink window. It loads the saved drafts for this rig and
 * project, matches them against the folder's frames, and publishes the
 * resulting view together with the context it was opened in.
 *
 * A failure other than cancellation is reported to the reviewer. The busy
 * flag is cleared either way.
 */
internal class BlinkWindowOpener(
    private val frames: List<BlinkFrame>,
    private val folder: Path,
    private val reviewer: BlinkReviewer,
    // The context this blink window was opened in, handed on to the
    // published update.
    private val rig: RigView,
    private val project: ProjectView,
    private val outputPath: Path,
    private val targetLabel: String,
    private val flag: Boolean,
    private val sortMode: SortMode,
    private val inboxHeaders: List<FrameHeader>,
    private val localHeaders: List<FrameHeader>,
    private val inboxFrames: List<InboxMover.InboxFrame>,
    private val labelFormatter: (String) -> String,
) {
    suspend fun runSuspend() {
        try {
            // The saved drafts for this rig, narrowed to this project's
            // entries. A project with none starts from an empty map.
            val drafts = withContext(Dispatchers.Default) {
                // The draft file is read on Dispatchers.Default, so the caller's dispatcher is not
                // held up by the file read.
                BlinkDraftStore.loadDraftFile(rig.folder, rig.index).projects[
                    project.folder.name,
                ].orEmpty()
            }
            // Each frame is matched against the drafts by its path and dateObs.
            val decisions = frames.map {
                BlinkDraftMatcher.DraftFrame(it.path, it.dateObs)
            }.let { BlinkDraftMatcher.resolveDecisions(folder, it, drafts) }
            // The view is published whether or not any rulings were restored. The status message
            // below is shown only when there are some.
            reviewer.publish(
                BlinkWindowOpenUpdate(
                    rig = rig,
                    blinkProject = project.folder,
                    blinkFolder = folder,
                    blinkOutputPath = outputPath,
                    blinkTargetLabel = targetLabel,
                    blinkFlag = flag,
                    blinkSortMode = sortMode,
                    blinkInboxHeaders = inboxHeaders,
                    blinkLocalHeaders = localHeaders,
                    blinkFrames = frames,
                    blinkInboxFrames = inboxFrames,
                    blinkDecisions = decisions,
                    blinkLabelFormatter = labelFormatter,
                ),
            )
            // Tell the reviewer how many rejections came back from the
            // saved drafts.
            val restored = decisions.count { it.value == InboxMover.Verdict.REJECTED }
            if (restored > 0) {
                reviewer.showStatus(
                    "Restored $restored ruling(s) from your last look at ${project.folder.name}.",
                )
            }
        } catch (e: Exception) {
            // Catching Exception would also catch coroutine cancellation. Rethrowing it lets the
            // cancellation reach the caller instead of being shown as an error.
            if (e is CancellationException) throw e
            // A failure with no message is named by its exception class instead.
            reviewer.showError("Could not open the blink window: ${e.message ?: e::class.simpleName}")
        } finally {
            // This sits in finally, so the busy flag is cleared after success, after a reported
            // failure, and on cancellation.
            reviewer.setBusy(false)
        }
    }
}
