package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.BlinkDraftMatcher
import com.taldarix.nightfront.processing.BlinkDraftStore
import java.nio.file.Path

// Reloads the draft, applies the decisions together with the rejected
// entries whose paths are in targets, and saves it back.
internal class BlinkDraftWriteLambda(
    private val source: BlinkReviewer.BlinkFrameSource,
    private val commit: BlinkReviewer.CommitResult,
    private val targets: HashSet<Path>,
) {
    suspend fun runSuspend(): String? {
        // The decisions are applied to the draft as it is read from its folder now, not to a copy
        // held earlier.
        val loaded = BlinkDraftStore.loadDraftFile(source.rig.folder, source.rig.index)
        // Only rejected entries whose path is in targets are passed on. If targets is empty, no
        // rejected entries are applied.
        val rejectedTargetKeys = commit.verdicts
            .filterKeys { it in targets }
        // Saved to the same location the draft was loaded from.
        return BlinkDraftStore.saveDraftFile(
            source.rig.folder,
            source.rig.index,
            BlinkDraftMatcher.applyDecisions(
                loaded, source.stage, source.project.folder.name, source.folder,
                source.draftFrames, rejectedTargetKeys,
            ),
        )
    }
}
