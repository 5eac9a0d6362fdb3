/*
 * Moves the per-row frame work onto the IO dispatcher, passing every argument unchanged to
 * ProcessBlinkFilesLambda. The skipped, notes and movedPaths collections are filled in place, and
 * withContext returns only when the block finishes, so callers can read them once runSuspend
 * returns.
 */
package com.taldarix.nightfront.ui

import kotlinx.coroutines.withContext
import java.nio.file.Path

// Runs the row processing in the dispatcher's context.
internal class ProcessBlinkLambda(
    private val rows: List<BlinkReviewer.BlinkFrameRow>,
    private val reviewer: BlinkReviewer,
    private val targets: LinkedHashSet<String>,
    private val targetName: String?,
    private val rejectName: String,
    private val source: BlinkReviewer.BlinkFrameSource,
    private val skipped: MutableList<String>,
    private val notes: MutableList<String>,
    private val draftPath: String,
    private val movedPaths: HashSet<Path>,
) {
    suspend fun runSuspend() {
        withContext(kotlinx.coroutines.Dispatchers.IO) {
            ProcessBlinkFilesLambda(rows, reviewer, targets, targetName, rejectName, source, skipped, notes, draftPath, movedPaths).runSuspend()
        }
    }
}
