package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.BlinkDraftMatcher
import com.taldarix.nightfront.processing.BlinkDraftStore
import com.taldarix.nightfront.processing.InboxMover
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-derives the blink view: reloads the saved drafts, matches them
 * against the current frames, and publishes a copy of the view with the
 * new decisions.
 *
 * A failure other than cancellation is reported to the reviewer. The busy
 * flag is cleared either way.
 */
internal class BlinkWindowRefresher(
    private val frameSource: BlinkReviewer.BlinkFrameSource,
    private val reviewer: BlinkReviewer,
    // Where the drafts are looked up, and what the status message names.
    private val project: ProjectView,
    private val rig: RigView,
) {
    suspend fun runSuspend() {
        try {
            // The same lookup the opener does: this rig's drafts, narrowed
            // to this project's entries.
            val drafts = withContext(Dispatchers.Default) {
                BlinkDraftStore.loadDraftFile(rig.folder, rig.index).projects[
                    project.folder.name,
                ].orEmpty()
            }
            // The frames come from the current view. Only the drafts are reloaded.
            val frames = frameSource.draftFrames
            val decisions = BlinkDraftMatcher.resolveDecisions(
                frameSource.folder, frames, drafts,
            )
            // The copy keeps every other field of the view and replaces only the draft entries.
            reviewer.publish(frameSource.copy(draftEntries = decisions))
            // Tell the reviewer how many rejections came back from the
            // saved drafts.
            val restored = decisions.count { it.value == InboxMover.Verdict.REJECTED }
            if (restored > 0) {
                reviewer.showStatus(
                    "Restored $restored ruling(s) from your last look at ${project.folder.name}.",
                )
            }
        } catch (e: Exception) {
            // Rethrown so coroutine cancellation propagates instead of being reported as an error.
            if (e is CancellationException) throw e
            reviewer.showError("Could not open the blink window: ${e.message ?: e::class.simpleName}")
        } finally {
            // Cleared in finally, so the busy flag drops on success, failure and cancellation.
            reviewer.setBusy(false)
        }
    }
}
