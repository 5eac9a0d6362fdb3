package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.BlinkRejection
import com.taldarix.nightfront.processing.BlinkRejectionStore
import com.taldarix.nightfront.processing.LightRemovalPlanner
import java.nio.file.Path

// Moves the frame of every row; for a skipped frame a blink rejection
// record is written next to the moved file, failures are noted.
internal class ProcessBlinkFilesLambda(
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
        // Every row must carry a Frame removal, and targetName must be non-null. Otherwise the
        // cast or the !! throws and the remaining rows are not processed.
        for (row in rows) {
            when (
                val result = reviewer.moveFrame(
                    row.label,
                    row.plan!! as LightRemovalPlanner.RemovalPlan.Removal,
                    targets,
                    targetName!!,
                    rejectName,
                    source.output,
                )
            ) {
                is BlinkReviewer.MoveResult.MoveSkipped -> {
                    // The name is added to skipped before the record is attempted, so it is listed
                    // even if no record gets written.
                    skipped += row.label
                    // The record is keyed by the moved file's name in its
                    // folder. No folder name means there is nothing to key
                    // the record on: say so rather than dropping the frame
                    // without explanation.
                    val parent = result.path.parent
                    if (parent == null) {
                        notes +=
                            "${result.path.fileName}: rejected, but its folder could not be named, so no blink record was written"
                    } else {
                        // A non-null value returned by recordRejection is kept as a note for the
                        // frame.
                        BlinkRejectionStore.recordRejection(
                            parent,
                            BlinkRejection(result.path.fileName.toString(), draftPath),
                        )?.let { notes += it }
                    }
                }
                is BlinkReviewer.MoveResult.MoveFailed -> {
                    // Only a failed move puts the row's own path into movedPaths. A skipped frame
                    // does not add it.
                    notes += result.message
                    movedPaths.add(row.path)
                }
            }
        }
    }
}
