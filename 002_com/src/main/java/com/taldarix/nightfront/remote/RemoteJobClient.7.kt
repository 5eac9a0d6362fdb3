package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.RunOutcome
import io.ktor.client.HttpClient
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.c.e.C
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class RemoteJobClient(
    private val clientId: String,
    private val httpClient: HttpClient,
    private val requestTimeoutMillis: Long,
    private val delay: suspend (Long) -> Unit,
    private val clock: () -> Instant,
    private val peerName: String,
    private val pollInterval: (statuslessPolls: Int) -> Long,
    private val listAttempts: Int,
) : RunExecutor {

    // Turns the outcome the peer reported for a job into a run outcome; no outcome at all
    // and a stacking answer to a calibration job are both failures.
    fun toRunOutcome(
        outcome: JobOutcomeWire?,
        state: String,
        paths: List<Path>,
        root: ProjectRoot,
    ): RunOutcome {
        // With no outcome there is no exit code, log tail or partial result to pass on.
        if (outcome == null) {
            return RunOutcome.Failed(
                "${describeSelf()} reported this job as \"$state\" with no result to read.",
                null,
                emptyList(),
                null,
            )
        }
        return when (outcome) {
            is JobOutcomeWire.Completed ->
                RunOutcome.Completed(
                    buildRunResultByFrame(paths, this, root, outcome.result),
                    outcome.exitCode,
                )

            is JobOutcomeWire.FinishedUnparsed -> RunOutcome.Unparsed(outcome.message)

            is JobOutcomeWire.Failed ->
                RunOutcome.Failed(
                    outcome.reason,
                    outcome.exitCode,
                    outcome.logTail,
                    // The peer's partial recovered frames become the partial result.
                    outcome.partial?.let { buildRunResultByFrame(paths, this, root, it) },
                )

            is JobOutcomeWire.Cancelled ->
                RunOutcome.Cancelled(outcome.partial?.let { buildRunResultByFrame(paths, this, root, it) })

            is JobOutcomeWire.NotStarted -> RunOutcome.NotStarted(outcome.message)

            is JobOutcomeWire.Stack ->
                RunOutcome.Failed(
                    "${describeSelf()} answered a calibration job with a stacking result \u2014 nothing was recorded.",
                    null,
                    emptyList(),
                    null,
                )
        }
    }

    private fun newRecord(accepted: SubmitResult.Accepted, now: Instant): JobReceipt =
        JobReceipt(
            accepted.jobId,
            describeSelf(),
            now,
            accepted.acceptedAt,
            accepted.record.createdAt,
            null,
            accepted.record.state,
            accepted.record.startedAt,
            accepted.record.finishedAt,
        )

    // Submits the job. When the answer is lost or unreadable the peer may still have taken
    // the job, so its job list is searched for it before the submit counts as unconfirmed.
    private suspend fun submitJob(
        request: C,
        fileCount: Int,
        jobId: String,
        applicationLog: ApplicationLog,
        hook: RemoteHook,
    ): SubmitResult {
        val watch = ContactWatch(applicationLog)
        // Only an unreadable answer or a non-connection exception falls through to the job-list
        // search; accepted and refused answers return directly.
        val reason: String = try {
            when (val answer = awaitSubmitAnswer(request.toString(), fileCount, watch)) {
                is SubmitAnswer.Accepted -> {
                    watch.recordRecovery("it has accepted the job")
                    val accepted = answer.accepted
                    return SubmitResult.Accepted(accepted.jobId, accepted.record, accepted.settingsEcho, clock())
                }
                is SubmitAnswer.Refused -> {
                    watch.recordRecovery("it has refused the job")
                    hook.onRefused()
                    return SubmitResult.Refused("${describeSelf()} refused the job: ${answer.reason}", answer.peerBusy)
                }
                is SubmitAnswer.Unreadable -> {
                    watch.recordRecovery("its answer to the submit could not be read")
                    "its answer could not be read (${answer.reason})"
                }
            }
        } catch (e: Exception) {
            checkCancellation(e)
            // A connection failure is reported as a refusal with no job-list search, unlike a
            // timeout, which may have reached the peer.
            if (isConnectionFailure(e)) {
                hook.onRefused()
                // An exception without a message is named by its class instead.
                val message = e.message ?: e::class.simpleName
                return SubmitResult.Refused("Could not reach ${describeSelf()}: $message.")
            }
            val message = e.message ?: e::class.simpleName
            "it did not answer in time ($message)"
        }

        applicationLog.append("$peerName may have started this job \u2014 checking\u2026")
        // Jobs already known here are excluded, so an earlier job with the same digest is not
        // taken for this one.
        val record = findJobRecord(jobId, hook.knownJobIds(), watch)
        if (record != null) {
            applicationLog.append("$peerName has the job (${record.jobId}) \u2014 following it.")
            // No settings echo is available when the job is found through the list rather than the
            // submit answer.
            return SubmitResult.Accepted(record.jobId, record, null, clock())
        }
        return SubmitResult.Unconfirmed(
            "$peerName may have started this job \u2014 $reason" +
                ", and it has not listed the job since. NightFront keeps checking and collects it if it did; until then its files stay held here and are not offered for another run."
        )
    }

    // Sends the submit while a watcher runs beside it; the watcher is told the answer came
    // and is cancelled however the submit ends.
    private suspend fun awaitSubmitAnswer(body: String, fileCount: Int, watch: ContactWatch): SubmitAnswer =
        coroutineScope {
            val answered = AtomicBoolean(false)
            // coroutineScope waits for every child it launched, so the watcher must be cancelled
            // in the finally below or the submit would never return.
            val check = launch { watchCancellation(answered, watch) }
            try {
                postJob(body, fileCount)
            } finally {
                // Set before the cancel and inside finally, so the watcher sees the answer as come
                // even when postJob throws.
                answered.set(true)
                check.cancel()
            }
        }

    // Looks through the peer's job list for a job not already known here whose digest
    // matches, waiting between attempts.
    private suspend fun findJobRecord(
        jobId: String,
        ignored: Set<String>,
        watch: ContactWatch,
    ): JobRecord? {
        // With listAttempts at zero or below nothing is fetched and the submit counts as
        // unconfirmed.
        repeat(listAttempts) { listAttempt ->
            if (listAttempt > 0) delay(requestTimeoutMillis)
            val listing = fetchJobList()
            if (listing.fromCache) watch.recordRecovery("looking for the job there") else watch.reason()
            // A null job list matches nothing for this attempt, and a record whose digest cannot
            // be computed is skipped rather than ending the search.
            val found = listing.jobs?.firstOrNull { record ->
                record.jobId !in ignored &&
                    runCatching { JobDigest.digest(record.job) }.getOrNull() == jobId
            }
            if (found != null) return found
        }
        return null
    }
}
