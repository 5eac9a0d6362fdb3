package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.RunOutcome
import java.nio.file.Path

/**
 * The result of one remote master build: how far it got and what (if anything) landed in this machine's library.
 * [describeOutcome] renders it as a [RemoteRunSummary].
 *
 * **Partial failure stays visible**: the summary says how many masters were built and recorded, and when the run
 * finished but nothing could be recorded here, it says so and names where the job stays.
 */
data class RemoteMasters(
    /** The dispatch result: the run's outcome, its receipt and the run-log flags. */
    val dispatch: RemoteMastersDispatch,
    /** How the pulled record entered this machine's library; null when it was never pulled. */
    val ingestion: IngestOutcome?,
    /** The peer's answer to discarding its copy of the job once recorded here; null when there is none. */
    val acknowledgement: RemoteJobClient.Acknowledgement?,
    /** The user asked to cancel the job. */
    val cancelRequested: Boolean = false,
) {
    /**
     * True when a cancel was requested but the run had already completed and its masters were recorded here, so the
     * summary reports them in full.
     */
    fun isCancelDeliverable(): Boolean =
        cancelRequested && ingestion is IngestOutcome.MastersIngested && dispatch.outcome is RunOutcome.Completed

    /**
     * The summary of the run. [label] names the library the masters are built for, [peer] the peer that ran the job.
     */
    @Suppress("CyclomaticComplexMethod")
    fun describeOutcome(label: String, peer: String, note: String): RemoteRunSummary {
        // A root path has no file name, so the whole path is shown instead.
        fun fileNameOrPath(path: Path) = path.fileName?.toString() ?: path.toString()
        val prefix = "Building masters for $label"
        val afterToken = "nothing was recorded on this machine, and the job stays on $peer"

        // 1. Nothing pulled: an unknown outcome gets the shared job wording; otherwise the peer's answer is named.
        val ingestion = ingestion ?: run {
            // Checked before the outcome: the peer may hold the job, so saying it did not take the
            // job could be false.
            if (dispatch.outcomeUnknown) return describeJob(prefix, dispatch.outcome, peer)
            val outcome = dispatch.outcome
            return when (outcome) {
                is RunOutcome.Cancelled -> RemoteRunSummary(
                    "$prefix: cancelled before it reached $peer",
                    isError = false,
                )
                is RunOutcome.NotStarted -> RemoteRunSummary(
                    "$prefix: not started on $peer — ${outcome.reason}",
                    isError = true,
                )
                else -> RemoteRunSummary("$prefix: $peer did not take the job", isError = true)
            }
        }

        // 2. Anything but recorded masters: each outcome gets its own message.
        when (ingestion) {
            is IngestOutcome.NotFinished -> {
                // Failed and NotStarted carry their own reason; any other outcome falls back to
                // the state the peer still reports.
                val detail = when (val outcome = dispatch.outcome) {
                    is RunOutcome.Failed -> outcome.reason
                    is RunOutcome.NotStarted -> outcome.reason
                    else -> "$peer still reports the job \"${ingestion.state}\""
                }
                return RemoteRunSummary("$prefix: $detail — $afterToken.", isError = true)
            }
            is IngestOutcome.OutputsNotVisible -> {
                // At most three names are listed. With five missing, three names are followed by
                // ", …" while the count still says 5.
                val shown = ingestion.missing.take(3).joinToString(", ") { fileNameOrPath(it) }
                val more = if (ingestion.missing.size > 3) ", …" else ""
                return RemoteRunSummary(
                    "$prefix: built on $peer, but ${ingestion.missing.size} master(s) are still not visible from this machine " +
                        "after ${ingestion.waited.seconds} s ($shown$more) — $afterToken, so a later look can record it whole.",
                    isError = true,
                )
            }
            // The pull failed: the masters stay on the peer.
            is IngestOutcome.Failed -> return RemoteRunSummary(
                "$prefix: ran on $peer, but ${ingestion.reason} — $afterToken.",
                isError = true,
            )
            is IngestOutcome.NothingToRecord -> {
                // The peer left no record: name why, or that the job never started.
                if (dispatch.outcome is RunOutcome.NotStarted) {
                    // The outcome check comes first, so a run that never started is reported as
                    // such rather than as an empty record.
                    val reason = (dispatch.outcome as RunOutcome.NotStarted).reason
                    return RemoteRunSummary("$prefix: not started on $peer — $reason", isError = true)
                }
                return RemoteRunSummary(
                    "$prefix: $peer's run left nothing to record — ${ingestion.reason}",
                    isError = true,
                )
            }
            // Recorded earlier: nothing new, which is neither an error nor a success.
            is IngestOutcome.AlreadyIngested -> return RemoteRunSummary(
                "$prefix: this job from $peer was already recorded (${ingestion.runDir.fileName}) — nothing new",
                isError = false,
            )
            is IngestOutcome.StackIngested -> return RemoteRunSummary(
                "$prefix: recorded on this machine",
                isError = false,
            )
            is IngestOutcome.Ingested -> return RemoteRunSummary(
                "$prefix: recorded on this machine",
                isError = false,
            )
            is IngestOutcome.MastersIngested -> Unit
        }

        // Only MastersIngested reaches here, because every other ingestion branch has already
        // returned.
        val masters = ingestion.record
        val okCount = masters.frames.count { it.ok }
        // Only a Refused answer adds a note. An accepted or absent acknowledgement adds nothing.
        val failure = acknowledgement as? RemoteJobClient.Acknowledgement.Refused
        val failureNote = failure?.let { " — recorded here, but $peer kept its copy of the job (${it.reason})" } ?: ""
        // Order matters: an empty result list also gives okCount 0, so it must be checked before
        // the no-masters case.
        val built = when {
            masters.frames.isEmpty() -> "The master build on $peer produced nothing."
            // Appends the first non-null error, or nothing when no frame has one.
            okCount == 0 -> "The master build on $peer produced no masters. ${masters.frames.firstNotNullOfOrNull { it.error } ?: ""}"
            // For example, 3 of 4 ok gives "Built 3/4 master(s)" plus the first failing frame's
            // error.
            okCount != masters.frames.size -> "Built $okCount/${masters.frames.size} master(s) on $peer" +
                masters.frames.firstOrNull { !it.ok }?.let { " — first failure: ${it.error ?: "unknown"}" }.orEmpty()
            else -> "Built $okCount/${masters.frames.size} master(s) on $peer into $label's library"
        }
        // A cancel that arrived after the build finished is only mentioned when masters actually landed.
        val cancelNote = if (isCancelDeliverable() && okCount > 0) {
            // Also requires okCount > 0, so a cancel is never mentioned beside a build that
            // produced no masters.
            cancelAfterFinishNote(engineName = peer)
        } else {
            ""
        }
        // A partial build such as 3/4 is not a warning. Only no masters at all, or a peer that
        // kept its copy, is.
        return RemoteRunSummary(
            text = built + cancelNote + failureNote,
            isError = okCount == 0 || failureNote.isNotEmpty(),
        )
    }
}
