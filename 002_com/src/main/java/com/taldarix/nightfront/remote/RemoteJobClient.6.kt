package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.RunResult
import io.ktor.client.HttpClient
import java.nio.file.Path
import kotlin.collections.ArrayDeque
import kotlin.math.min

/**
 * Per-project remote execution over the headless protocol: follows a submitted job's event stream on the host
 * and maps the host's outcome onto the local [RunOutcome] shapes.
 */
class RemoteJobClient(
    private val baseUrl: String,
    private val httpClient: HttpClient,
    // Wait between two polls of the job's event stream.
    private val timeoutMillis: Long,
    // Consecutive failed polls tolerated before the host counts as lost.
    private val maxPolls: Int,
    private val delay: suspend (Long) -> Unit,
    private val backoffMillis: (Int) -> Long,
) : RunExecutor {

    /**
     * Maps the host's [wire] outcome for a job that ended in [state] onto a local [RunOutcome], aligning any
     * per-path results to [paths].
     */
    fun toRunOutcome(wire: JobOutcomeWire?, state: String, paths: List<Path>, resolver: PathResolver): RunOutcome {
        // With no outcome at all, the job is reported as failed under the host's state.
        if (wire == null) {
            return RunOutcome.Failed(
                hostLabel() + " reported this job as \"" + state + "\" with no result to read.",
                null,
                emptyList(),
                null,
            )
        }
        return when (wire) {
            is JobOutcomeWire.Completed ->
                RunOutcome.Completed(toRunResult(paths, this, resolver, wire.result), wire.summary)
            is JobOutcomeWire.FinishedUnparsed -> RunOutcome.FinishedUnparsed(wire.raw)
            is JobOutcomeWire.Failed -> RunOutcome.Failed(
                wire.message,
                wire.exitCode,
                wire.log,
                wire.partial?.let { toRunResult(paths, this, resolver, it) },
            )
            is JobOutcomeWire.Cancelled ->
                RunOutcome.Cancelled(wire.partial?.let { toRunResult(paths, this, resolver, it) })
            is JobOutcomeWire.NotStarted -> RunOutcome.NotStarted(wire.reason)
            // A stacking result has no meaning for a master-building job.
            is JobOutcomeWire.Stack -> RunOutcome.Failed(
                hostLabel() + " answered a master-building job with a stacking result \u2014 nothing was recorded.",
                null,
                emptyList(),
                null,
            )
        }
    }

    private fun notStarted(reason: String): JobRunResult = JobRunResult(RunOutcome.NotStarted(reason), null)

    /**
     * Polls the job's events until it leaves the "running" state, forwarding lines and stages to [listener].
     * A cancel is sent once [isCancelled] turns true; too many consecutive failed polls end in
     * [SubmitOutcome.ConnectionLost] with the last lines seen.
     */
    private suspend fun followJob(jobId: String, listener: RunListener, isCancelled: () -> Boolean): SubmitOutcome {
        // Number of line and stage events already consumed; the next poll starts after them.
        var cursor = 0
        var cancelSent = false
        var failedPolls = 0
        var lastState = "running"
        val recentLines = ArrayDeque<String>()
        val reporter = PollReporter(listener)
        while (true) {
            if (!cancelSent && isCancelled()) {
                // This stays false when the cancel request throws, so the cancel is retried on the
                // next pass. Once it is true, no further cancel is sent.
                cancelSent = runCatching { sendCancel(jobId) }.isSuccess
            }
            val events: List<RemoteEvent>? = try {
                fetchEvents(jobId, cursor).also { batch ->
                    failedPolls = 0
                    // This only picks the wording for the reporter; the return itself happens
                    // while walking the batch below.
                    val ended = batch.any { it is RemoteEvent.State && it.state != "running" }
                    reporter.onPollSucceeded(if (ended) "the job has ended there" else "the job is still running")
                }
            } catch (e: Exception) {
                handlePollError(e)
                failedPolls++
                reporter.onPollFailed()
                // The counter resets on every successful fetch, so only maxPolls + 1 failures in a
                // row end the follow. With maxPolls 3, the fourth consecutive failure returns.
                if (failedPolls > maxPolls) {
                    val host = hostLabel()
                    val lastSeen = recentLines.lastOrNull()?.let { " (last seen: \"$it\")" } ?: ""
                    val message = "Lost contact with " + host + " while the job was \"" + lastState + "\"" + lastSeen +
                        " \u2014 it may still be running there; reconnect to a working peer to collect it."
                    return SubmitOutcome.ConnectionLost(message, recentLines.toList(), lastState)
                }
                // A failed poll skips the batch. The next pass retries from the same cursor after
                // the usual delay.
                null
            }
            if (events != null) {
                var seen = 0
                for (event in events) {
                    when (event) {
                        is RemoteEvent.Line -> {
                            seen++
                            recentLines.addLast(event.text)
                            // Keeps only the last 20 lines for the lost-contact message.
                            while (recentLines.size > 20) {
                                recentLines.removeFirst()
                            }
                            if (event.stream == "report") {
                                listener.report(event.text)
                            } else {
                                listener.line(event.text)
                            }
                        }
                        is RemoteEvent.Stage -> {
                            seen++
                            listener.stage(event.stage, event.status.label)
                        }
                        is RemoteEvent.State -> {
                            lastState = event.state
                            if (event.state != "running") {
                                // Events that come after the first non-running state in the same
                                // batch are never forwarded.
                                return SubmitOutcome.Finished(event.state, event.outcome)
                            }
                        }
                    }
                }
                // Only line and stage events advance the cursor; state events are not counted in
                // it.
                cursor += seen
            }
            delay(timeoutMillis)
        }
    }

    /**
     * Reads the job's latest state in a few quick polls; returns the first state other than "running", else the
     * last state seen (null when none was seen or a poll failed before any).
     */
    private suspend fun probeJobState(jobId: String): String? {
        var state: String? = null
        // At most five polls are made. A maxPolls of zero or below means none, and the result is
        // null.
        val attempts = min(maxPolls, 5)
        for (attempt in 0 until attempts) {
            // A failed fetch ends the probe at once and returns whatever state was seen so far.
            val events = runCatching { fetchEvents(jobId, 0) }.getOrElse { return state }
            // Each probe reads from cursor 0 and the latest state event wins. A batch without one
            // keeps the earlier state.
            state = events.filterIsInstance<RemoteEvent.State>().lastOrNull()?.state ?: state
            if (state != null && state != "running") {
                return state
            }
            delay(timeoutMillis)
        }
        return state
    }
}
