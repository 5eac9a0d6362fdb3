/*
 * Turns one remote run's dispatch, ingest result and acknowledgement into a one-line
 * RemoteRunSummary carrying an error flag. describeOutcome switches first on the ingestion outcome
 * and then, within most branches, on the run outcome carried by dispatch.result.
 * acknowledgementNote adds a note to messages about ingested runs only when the peer refused the
 * acknowledgement. isCancelHandledLocally adds a cancel note only when a completed run was
 * ingested. Every message is built from stored fields, so the object holds no state beyond its
 * constructor values.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.classifyRun
import java.nio.file.Path

/**
 * Everything one remote run produced on this machine: the dispatch itself,
 * what the ingest pass recorded, and the acknowledgement.
 */
data class RemoteCalibration(
    val dispatch: RemoteDispatch,
    val ingestion: IngestOutcome?,                       // null if nothing was ingested
    val acknowledgement: RemoteJobClient.Acknowledgement?,
    /** The operator asked to cancel while this run was in flight. */
    val cancelRequested: Boolean = false,
) {
    /**
     * The operator asked to cancel, but the run still completed and was
     * ingested on this machine.
     */
    val isCancelHandledLocally: Boolean
        get() = cancelRequested &&
            ingestion is IngestOutcome.Ingested && dispatch.result.outcome is RunOutcome.Completed

    /**
     * Describes this run in prose. [subject] names the run, [peer] names the
     * remote machine and [jobId] names the job in failure messages.
     */
    fun describeOutcome(subject: String, peer: String, jobId: String): RemoteRunSummary {
        // Read once and reused, so each branch judges the same run outcome.
        val outcome = dispatch.result.outcome
        return when (ingestion) {
            null -> {
                // With nothing ingested, an unknown dispatch outcome goes to the shared
                // describeJob phrasing and is never judged by the run outcome.
                if (dispatch.outcomeUnknown) {
                    // The outcome is unknown; the shared phrasing describes it.
                    describeJob(subject, outcome, peer)
                } else {
                    // Only a cancel is reported as a non-error here; any other outcome without
                    // ingestion, such as Completed, reads as the peer not taking the job.
                    when (outcome) {
                        is RunOutcome.Cancelled ->
                            RemoteRunSummary("$subject: cancelled before it reached $peer", false)
                        is RunOutcome.NotStarted ->
                            RemoteRunSummary("$subject: not started on $peer — ${outcome.reason}", true)
                        else ->
                            RemoteRunSummary("$subject: $peer did not take the job", true)
                    }
                }
            }
            is IngestOutcome.NotFinished -> {
                // A Failed or NotStarted reason replaces the generic text that quotes the job
                // state reported by the peer.
                val cause = when (outcome) {
                    is RunOutcome.Failed -> outcome.reason
                    is RunOutcome.NotStarted -> outcome.reason
                    else -> "$peer still reports the job \"${ingestion.state}\""
                }
                // Every not-finished case is flagged as an error, whatever produced the cause.
                RemoteRunSummary("$subject: $cause — " +
                    "nothing was recorded on this machine, and the job stays on $peer.", true)
            }
            is IngestOutcome.OutputsNotVisible -> {
                // At most three file names are listed, while the count shows the full total; five
                // missing frames give "a, b, c, …" and a count of 5.
                val names = ingestion.missing.take(3).joinToString(", ") { it.fileNameText() } +
                    if (ingestion.missing.size > 3) ", …" else ""
                RemoteRunSummary(
                    "$subject: calibrated on $peer, but ${ingestion.missing.size} " +
                        "calibrated frame(s) are still not visible from this machine after " +
                        "${ingestion.waited.seconds} s ($names) — nothing was recorded on " +
                        "this machine, and the job stays on $peer, so a later look can " +
                        "record it whole.",
                    true,
                )
            }
            is IngestOutcome.Failed -> {
                RemoteRunSummary(
                    "$subject: ran on $peer, but ${ingestion.reason} — " +
                        "nothing was recorded on this machine, and the job stays on $peer.",
                    true,
                )
            }
            is IngestOutcome.NothingToRecord -> {
                // A run that never started says so; anything else is an empty run.
                if (outcome is RunOutcome.NotStarted) {
                    RemoteRunSummary("$subject: not started on $peer — ${outcome.reason}", true)
                } else {
                    RemoteRunSummary(
                        "$subject: $peer's run left nothing to record — ${ingestion.reason}",
                        true,
                    )
                }
            }
            is IngestOutcome.AlreadyIngested -> RemoteRunSummary(
                "$subject: this job from $peer was already recorded (${ingestion.runDir.fileName}) " +
                    "— nothing new",
                isError = false,
            )
            is IngestOutcome.Ingested -> {
                val note = acknowledgementNote(peer)
                when (outcome) {
                    is RunOutcome.Completed -> {
                        // With 8 frames of which 6 are ok, the message reads "6/8"; the
                        // classifyRun name is lowercased and its underscores become spaces.
                        val ok = ingestion.result.frames.count { it.ok }
                        val total = ingestion.result.frames.size
                        val class_ = classifyRun(ingestion.result).name
                            .lowercase().replace('_', ' ')
                        // Only the first failed frame is quoted; a failed frame with a null error
                        // shows "unknown".
                        val firstFailure = ingestion.result.frames.firstOrNull { !it.ok }
                        val failures = if (firstFailure != null)
                            " — first failure: ${firstFailure.error ?: "unknown"}" else ""
                        // In this branch ingestion is Ingested and the outcome is Completed, so
                        // the property reduces to cancelRequested.
                        val cancelled = if (isCancelHandledLocally) {
                            // The cancel came after the run had already completed.
                            cancelAfterFinishNote(peer)
                        } else ""
                        RemoteRunSummary(
                            "$subject: $ok/$total calibrated on $peer ($class_)" +
                                "$failures$cancelled$note",
                            isError = false,
                        )
                    }
                    is RunOutcome.Cancelled ->
                        RemoteRunSummary("$subject: cancelled on $peer$note", isError = false)
                    is RunOutcome.Failed -> {
                        // Only the last log line is appended; an empty log tail adds nothing.
                        val tail = outcome.logTail.lastOrNull()?.let { " (log: $it)" } ?: ""
                        RemoteRunSummary(
                            "$subject: $jobId run failed on $peer — ${outcome.reason}$tail$note",
                            isError = true,
                        )
                    }
                    else -> RemoteRunSummary("$subject: ran on $peer$note", isError = false)
                }
            }
            is IngestOutcome.StackIngested, is IngestOutcome.MastersIngested ->
                RemoteRunSummary("$subject: recorded on this machine", false)
        }
    }

    /**
     * Only a Refused acknowledgement produces text; a null or any other acknowledgement adds
     * nothing to the message.
     */
    private fun acknowledgementNote(peer: String): String = when (val a = acknowledgement) {
        is RemoteJobClient.Acknowledgement.Refused ->
            " — recorded here, but $peer kept its copy of the job (${a.reason})"
        else -> ""
    }

    /**
     * A root path has no file name, so the whole path text is used instead.
     */
    private fun Path.fileNameText(): String = fileName?.toString() ?: toString()

    companion object {
        // Re-exports RemoteDispatch.flags, which ORs RemoteJobReceipt.FLAGS with
        // CalibrateResult.flags.
        val dispatchFlags: Int = RemoteDispatch.flags
    }
}
