package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.MasterResult
import java.io.File
import java.nio.file.Path

/**
 * Everything one stack produced: its dispatch ([dispatch] — the terminal
 * [RunState] plus the [JobReceipt], when there is one), the ingestion
 * ([ingestion] — null when nothing was ingested), and the acknowledgement
 * ([acknowledgement] — [RemoteJobClient.Acknowledgement.Refused] when the
 * runner kept its copy of the job). [cancelRequested] remembers whether THIS
 * side asked to stop the run, so a successful outcome can be told the cancel
 * arrived after the stack had already finished ([cancelArrivedAfterFinish]).
 */
data class RemoteStack(
    val dispatch: RemoteStackDispatch,
    val ingestion: IngestOutcome?,
    val acknowledgement: RemoteJobClient.Acknowledgement?,
    val cancelRequested: Boolean = false,
) {
    /**
     * True when THIS side cancelled the run, the runner still ran it to the end
     * without being cancelled, and the stack it produced was recorded here — the
     * user's stop arrived too late to matter.
     */
    val cancelArrivedAfterFinish: Boolean
        get() {
            // Each guard returns false on its own: no cancel from this side, or no recorded stack,
            // means no race was lost.
            if (!cancelRequested) return false
            if (ingestion !is IngestOutcome.StackIngested) return false
            // Only a Ran outcome carries an execution; Failed or NotStarted leave this null, so
            // the getter returns false.
            val ran = (dispatch.outcome as? RunState.Ran)?.execution
            return ran != null && !ran.cancelled
        }

    /**
     * The run-log headline and row text for this single remote stack — one description of the outcome,
     * and the row tone chosen from it. "Did nothing" means nothing was recorded and the job is still
     * sitting on the peer. "Recorded" means masters were stacked and written into [outputFolder].
     * Every did-nothing form names that the job stays on the peer, so the user is never left wondering
     * what happened to their job.
     */
    fun describeOutcome(label: String, peer: String, outputFolder: String): RemoteRunSummary {
        val outcome = dispatch.outcome
        // Shared by every did-nothing form, so each one says the job stays on the peer.
        val partNever = "nothing was recorded on this machine, and the job stays on $peer"
        return when (val ingest = ingestion) {
            null -> when {
                // The job may have started and we lost the thread — refuse to talk as if nothing had
                // run: report the uncertainty, never a flat "did not start".
                dispatch.outcomeUnknown -> RemoteRunSummary(
                    "$label: ${(outcome as? RunState.Failed)?.reason ?: describeUncertainStart(peer)}",
                    isError = true,
                )
                // Reached only when outcomeUnknown is false, so an uncertain start never reads as
                // "not started".
                outcome is RunState.NotStarted -> RemoteRunSummary(
                    "$label: not started on $peer — ${outcome.reason}", isError = true,
                )
                outcome is RunState.Failed -> RemoteRunSummary("$label: ${outcome.reason}", isError = true)
                else -> RemoteRunSummary("$label: $peer did not take the job", isError = true)
            }
            // The runner's job is still out there with no terminal state, so nothing was recorded here
            // this time. Name both parts of that so the user is never left wondering where their job went.
            is IngestOutcome.NotFinished -> {
                // This when has no else, so a new RunState form fails to compile here until it
                // gets its own wording.
                val why = when (outcome) {
                    is RunState.Failed -> outcome.reason
                    is RunState.NotStarted -> outcome.reason
                    is RunState.Ran -> "$peer still reports the job \"${ingest.state}\""
                }
                RemoteRunSummary("$label: $why — $partNever.", isError = true)
            }
            // The job was stacked, but some masters are not yet visible from here, so nothing is recorded
            // this time; a later look can record it whole once the outputs appear.
            is IngestOutcome.OutputsNotVisible -> {
                // With five missing paths this shows the first three names plus ", …". A path with
                // no file name, such as a root, is shown whole.
                val shown = ingest.missing.take(3).joinToString(", ") { (it.fileName ?: it).toString() } +
                    (if (ingest.missing.size > 3) ", …" else "")
                RemoteRunSummary(
                    "$label: stacked on $peer, but ${ingest.missing.size} master(s) are still not visible " +
                        "from this machine after ${ingest.waited.seconds} s ($shown) — $partNever, so a later look " +
                        "can record it whole.",
                    isError = true,
                )
            }
            is IngestOutcome.Failed -> RemoteRunSummary(
                "$label: ran on $peer, but ${ingest.reason} — $partNever.", isError = true,
            )
            is IngestOutcome.NothingToRecord -> {
                // A job that never started is named as such, even though ingestion reports only
                // that nothing was recorded.
                val phrase = if (outcome is RunState.NotStarted) {
                    "not started on $peer — ${outcome.reason}"
                } else {
                    "$peer's run left nothing to record — ${ingest.reason}"
                }
                RemoteRunSummary("$label: $phrase", isError = true)
            }
            // This finished job was already recorded, so there is nothing new — not a did-nothing failure.
            // It names the run it re-read rather than claiming a fresh pickup.
            is IngestOutcome.AlreadyIngested -> RemoteRunSummary(
                "$label: this job from $peer was already recorded (${ingest.runDir.fileName}) — nothing new",
                isError = false,
            )
            is IngestOutcome.StackIngested -> {
                val masters = ingest.record.masters
                val stacked = masters.count { it.ok }
                // True only for a Ran outcome whose execution is cancelled; any other outcome, or
                // a null execution, gives false.
                val wasCancelled = (outcome as? RunState.Ran)?.execution?.cancelled == true
                val refusedBack = if (acknowledgement is RemoteJobClient.Acknowledgement.Refused) {
                    " — recorded here, but $peer kept its copy of the job (${acknowledgement.reason})"
                } else {
                    ""
                }
                // A cancelled run with no masters means "cancelled", not "this stack produced nothing".
                val text = when {
                    // Must come before the plain empty check, or a cancelled run would read as
                    // producing nothing.
                    wasCancelled && masters.isEmpty() -> "The stack on $peer was cancelled — the run was cut short " +
                        "before any master was built."
                    masters.isEmpty() -> "The stack on $peer produced nothing — no group had a stackable filter."
                    stacked == 0 -> {
                        // Empty when no master carries an error, leaving just the headline.
                        val firstError = masters.firstNotNullOfOrNull { it.error }.orEmpty()
                        "The stack on $peer produced no masters. $firstError"
                    }
                    // Masters are never empty here, since the branches above catch that. One
                    // master reads "Stacked 1 master", three read "Stacked 3 masters".
                    stacked == masters.size ->
                        "Stacked $stacked master${if (stacked == 1) "" else "s"} on $peer into $outputFolder${File.separator}."
                    else -> "Stacked $stacked of ${masters.size} masters on $peer into $outputFolder${File.separator}; " +
                        "the rest are listed in the run log."
                }
                // A run the user cut short can still yield masters. Say so, so the result never reads as a
                // finished stack.
                val cancelNote = if (wasCancelled && masters.isNotEmpty()) {
                    " (cancelled — the run was cut short)"
                } else {
                    ""
                }
                // The cancel lost the race against THIS stack (see cancelArrivedAfterFinish) — name it on the
                // very result the user would expect it to have stopped, instead of leaving them the run log.
                val lostRace = if (cancelArrivedAfterFinish && stacked > 0) {
                    // Added only when at least one master was stacked, so the note never sits on a
                    // result that built nothing.
                    cancelAfterFinishNote(peer)
                } else {
                    ""
                }
                // A run that built no masters, or whose job the runner kept, reads as a failure.
                RemoteRunSummary(text + cancelNote + lostRace + refusedBack, isError = stacked == 0 || refusedBack.isNotEmpty())
            }
            is IngestOutcome.Ingested -> RemoteRunSummary("$label: recorded on this machine", isError = false)
            is IngestOutcome.MastersIngested -> RemoteRunSummary("recorded on this machine", isError = false)
        }
    }
}
