package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.BlinkRejectionStore
import com.taldarix.nightfront.processing.FileLocation
import com.taldarix.nightfront.processing.FrameStage
import com.taldarix.nightfront.processing.LightRemovalPlanner.RemovalPlan
import com.taldarix.nightfront.processing.ResolvedMaster
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.aa
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Blink-review orchestration: the apply job, the verdict sorting job and the
 * library-first ordering comparator.
 */
internal class BlinkReviewer {
    private class BlinkApplyJob(
        private val session: CommitResult,
        private val target: BlinkFrameSource,
        private val reviewer: BlinkReviewer,
        private val rejected: List<BlinkFrameRow>,
        private val blinkLabel: String,
    ) {
        suspend fun runSuspend() {
            val rejectedList = ArrayList<String>()
            val movedList = ArrayList<String>()
            val calibratedCopies = LinkedHashSet<String>()
            // Ids of session rows, passed both to the reject move and to the verdict rewrite.
            val acceptedIds = HashSet<String?>()
            for (row in session.rows) {
                acceptedIds.add(row.id)
            }

            val stamp = stampFormat().formatter().format(Instant.now())
            val timeText = BlinkRejectionStore.formatInstant(Instant.now())
            try {
                // Light dates are recorded only for calibrated frames whose project is still
                // found.
                if (target.stage() == FrameStage.CALIBRATED) {
                    val projectForAccept =
                        reviewer.findProjectView(target.project().id())
                    if (projectForAccept != null) {
                        val acceptedDates = ArrayList<Instant?>()
                        for (handle in target.frames()) {
                            val prof = target.profiles().get(handle.path)
                            // A frame with no profile adds null, so the list stays one entry per
                            // frame.
                            acceptedDates.add(if (prof == null) null else prof.original?.dateObs)
                        }
                        reviewer.recordLightDates(projectForAccept, acceptedDates)
                    }
                }
                if (!rejected.isEmpty()) {
                    // Moves run only when something was rejected, and only one gated job at a
                    // time.
                    ProcessingGate.runExclusive(
                        "blinking " + target.targetName(),
                        {
                            reviewer.moveBlinkRejects(
                                rejected,
                                calibratedCopies,
                                stamp,
                                blinkLabel,
                                target,
                                rejectedList,
                                movedList,
                                timeText,
                                acceptedIds,
                            )
                        },
                    )
                }
                // Verdict rewrite runs under the session lock; a non-null result is the error text.
                val draftError: String? = reviewer.sessionLock().withLock {
                    withContext(aa.d()) { BlinkDraftWriteLambda(target, session, acceptedIds).runSuspend(this) }
                }
                val builder = StringBuilder()
                builder.append("Blinked ")
                builder.append(target.targetName())
                builder.append("'s ")
                builder.append(target.sessionName())
                builder.append("\\: ")
                if (rejected.isEmpty()) {
                    builder.append("nothing rejected, nothing moved")
                } else {
                    builder.append(
                        rejectedList.size.toString() + " rejected — originals moved to "
                                + target.rejectedFolder() + "\\",
                    )
                    if (!calibratedCopies.isEmpty()) {
                        builder.append(
                            ", calibrated copies " + java.lang.String.join("; ", calibratedCopies),
                        )
                    }
                }
                builder.append("; " + session.getAcceptedCount() + " accepted left in place.")
                // The re-lit note appears only when masters exist and at least one frame was
                // actually rejected.
                if (!session.masters.isEmpty() && !rejectedList.isEmpty()) {
                    builder.append(" Stack is re-lit for " + session.masters.size + " master(s) that integrated a rejected frame.")
                }
                if (!rejectedList.isEmpty()) {
                    builder.append(" The Targets page count changes only when you apply the review that follows.")
                }
                if (!session.rows.isEmpty()) {
                    builder.append('\n')
                    builder.append(
                        session.rows.stream()
                            .map { row -> describeFrame(row) }
                            .collect(java.util.stream.Collectors.joining("\n")),
                    )
                }
                if (!movedList.isEmpty()) {
                    builder.append('\n')
                    builder.append(java.lang.String.join("\n", movedList))
                }
                // A failed verdict rewrite is appended to the summary and does not abort it.
                if (draftError != null) {
                    builder.append("\nYour blink verdicts could not be rewritten: $draftError")
                }
                val summary = builder.toString()
                reviewer.setBlinkSummary(summary)
                reviewer.setBlinkStatus(summary)
                if (!rejected.isEmpty()) {
                    reviewer.refreshBlinkWindow()
                    val blinkProject =
                        reviewer.findProjectView(target.project().id())
                    val blinkCalibration =
                        if (blinkProject == null) null else reviewer.calibrationFor(
                            blinkProject,
                        )
                    // Null is published when the project or its calibration is missing, or when
                    // the calibration has no matches.
                    reviewer.publishCalibration(
                        if (!(if (blinkCalibration == null) true else blinkCalibration.matches()
                                .isEmpty())
                        ) blinkCalibration else null,
                    )
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops instead of the cancel being
                // reported as a failed blink commit.
                if (e is CancellationException) throw e
                // Falls back to the exception's class name when it has no message.
                val detail = if (e.message == null) e::class.simpleName else e.message
                reviewer.setBlinkError(
                    StatusMessages.blinkCommitFailedNotice(detail.toString()),
                )
            } finally {
                // Runs on success, on failure and on cancellation, so the pending note is always
                // cleared.
                reviewer.setBlinkNote(null)
            }
        }

        private fun describeFrame(row: BlinkFrameRow): CharSequence {
            // Every session row must carry a Refused plan. A null or other plan throws inside the
            // try above and ends as a blink-commit failure notice.
            return row.label + ": " + (row.plan!! as RemovalPlan.Refused).reason
        }
    }

    /**
     * Ranks library masters first (0 against 1). All other locations compare equal, so a stable
     * sort keeps their existing order.
     */
    private class LibraryFirstComparator : Comparator<ResolvedMaster> {
        override fun compare(first: ResolvedMaster, second: ResolvedMaster): Int {
            return compareValues(
                if (first.location == FileLocation.LIBRARY) 0 else 1,
                if (second.location == FileLocation.LIBRARY) 0 else 1,
            )
        }
    }

    private class VerdictSortJob(
        private val rows: List<RejectedFrame>,
        private val reviewer: BlinkReviewer,
        private val calibratedCopies: LinkedHashSet<String>,
        private val stamp: String?,
        private val timeText: String,
        private val target: String,
        private val skipped: MutableList<String?>,
        private val failed: MutableList<String?>,
    ) {
        suspend fun runSuspend() {
            for (u in rows) {
                // Each row must hold a Movable plan and the stamp must be non-null, or this throws
                // before any move.
                val plan = u.plan!! as RemovalPlan.Movable
                // Skipped moves record the frame id and failed moves record the reason. Any other
                // result adds nothing.
                when (val p = reviewer.moveRejectedFrame(
                    u.getId(),
                    plan,
                    calibratedCopies,
                    stamp!!,
                    timeText,
                    target,
                )) {
                    is MoveResult.MoveSkipped -> skipped.add(u.getId())
                    is MoveResult.MoveFailed -> failed.add(p.reason())
                }
            }
        }
    }
}
