/*
 * Loads a blink draft from its archive and applies the review's keep, rejected, deferred and
 * archived targets along with the per-path flat decisions. It then saves the result under the same
 * archive path and root key. Callers run it as a suspend function by invoking it with a coroutine
 * scope.
 */
package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.processing.BlinkDraftEditor
import com.taldarix.nightfront.processing.BlinkDraftFile
import com.taldarix.nightfront.processing.BlinkDraftStore
import com.taldarix.nightfront.processing.FlatDecisions

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

internal class BlinkDraftProcessor(
    private val input: ProjectWorkflow.BlinkReview,
    private val decisions: Map<Path, FlatDecisions.Decision>
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        val base: BlinkDraftFile = BlinkDraftStore.load(
            input.draftSource().archivePath(),
            input.draftSource().rootKey()
        )
        val updated: BlinkDraftFile = BlinkDraftEditor.applyDecisions(
            base,
            input.keepTargets(),
            input.rejectedTargets(),
            input.deferredTargets(),
            input.archivedLists(),
            decisions
        )
        // Returns the string that save yields. Save reads the same archive path and root key as
        // the load, so the edited draft is written back where it was read from.
        return BlinkDraftStore.save(
            input.draftSource().archivePath(),
            input.draftSource().rootKey(),
            updated
        )
    }
}
