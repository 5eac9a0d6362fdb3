package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CalibrationJob
import com.taldarix.nightfront.processing.CalibrationResult
import com.taldarix.nightfront.processing.CalibrationRun
import com.taldarix.nightfront.processing.CosmeticRunRecord
import com.taldarix.nightfront.processing.FrameLevelStore
import com.taldarix.nightfront.processing.FrameLoader
import com.taldarix.nightfront.processing.FrameResult
import com.taldarix.nightfront.processing.FrameVerdict
import com.taldarix.nightfront.processing.MasterResult
import com.taldarix.nightfront.processing.NightFrontCalibration
import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.RunResult
import com.taldarix.nightfront.processing.StackExecution
import com.taldarix.nightfront.processing.StackGroupExecution
import com.taldarix.nightfront.processing.StackRunRequest
import com.taldarix.nightfront.remote.JobEvent
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAccessor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * A [RunExecutor] that hands its work to a remote server over HTTP and
 * rebuilds the [RunResult] from the result the server returns.
 */
class RemoteJobClient(
    private val host: String,
    private val port: Int,
    private val token: String,
    private val projectPath: Path?,
    private val client: HttpClient,
    private val timeoutMillis: Long = 2_000,
    private val maxPolls: Int = 60,
    private val delay: suspend (Long) -> Unit = { ms -> withContext(Dispatchers.IO) { Thread.sleep(ms) } },
    private val clock: () -> Instant = { Instant.now() },
    private val clientId: String = "$host:$port",
    private val backoffMillis: (Int) -> Long = ::delayFor,
    private val attempts: Int = 15,
    private val retryLimit: Int = 2,
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val extendedTimeoutMillis: Long = 15_000,
    private val jobStore: FrameLoader = FrameLevelStore.shared.get(),
) : RunExecutor {
    // The names the parts of this client used for the same settings.
    private val httpClient: HttpClient get() = client
    private val baseUrl: String get() = "http://$host:$port"
    private val requestTimeoutMillis: Long get() = timeoutMillis
    private val peerName: String get() = clientId
    private val pollInterval: (Int) -> Long get() = backoffMillis
    private val listAttempts: Int get() = attempts
    private val maxClusterAttempts: Int get() = attempts
    private val timeoutSec: Int get() = (extendedTimeoutMillis / 1000).toInt()

    /** The local project root for [projectPath], or null when there is none or it cannot be parsed. */
    val projectRoot: ProjectRoot? by lazy {
        // With no projectPath set, there is no root.
        val f1 = projectPath ?: return@lazy null
        val s1 = f1.toString()
        try {
            ProjectRoot(PathStyle.fromPath(s1), s1)
        } catch (e1: Throwable) {
            null
        }
    }

    /** Sends an authorized POST to the endpoint for [s1]; the response is not read. */
    private suspend fun postRequest(s1: String) {
        val s2 = "http://$host:$port" + ApiRoutes.jobPath(s1)
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Post
        builder.url(s2)
        builder.header("Authorization", "Bearer $token")
        val statement = HttpStatement(builder, client)
        statement.execute()
    }

    /** Rethrows a cancellation only once this coroutine itself is no longer active. */
    private suspend fun checkCancellation(e1: Exception) {
        // A cancellation that arrives while this coroutine is still active returns normally here,
        // as any other exception does.
        if (e1 is CancellationException) {
            if (!coroutineContext.isActive) {
                throw e1
            }
        }
    }

    private fun newRun(s1: String): RemoteDispatch {
        return RemoteDispatch(CalibrateResult(RunOutcome.NotStarted(s1), null, null), null)
    }

    private fun describeSelf(): String {
        return "$host:$port"
    }

    /** Event handler that ignores every event. */
    private fun acceptFrame(fm1: JobEvent) {
    }

    private fun applyTimeouts(l1: Long, e1: HttpTimeoutConfig) {
        // One limit is used for both the whole request and socket inactivity.
        e1.requestTimeoutMillis = l1
        e1.socketTimeoutMillis = l1
    }

    /**
     * Rebuilds a [RunResult] for the masters in [list]: entry i is matched to
     * the wire result with frame index i, and a reported output path is mapped
     * to a local one through [s1]. A master with no wire result, or whose
     * output path cannot be mapped, is reported as failed.
     */
    private fun buildRunResultByIndex(list: List<Path>, d1: RemoteJobClient, s1: ProjectRoot, b1: WireRunResult): RunResult {
        // Frames are keyed by index, so if the server repeats an index, the last frame with it
        // wins.
        val byIndex = LinkedHashMap<Int, WireFrameResult>()
        for (o1 in b1.frames) {
            byIndex[o1.frameIndex] = o1
        }
        val s2 = b1.startedAt
        val s3 = b1.finishedAt
        val frames = ArrayList<FrameResult>()
        for (nextInt in list.indices) {
            val path = list[nextInt]
            val result2 = byIndex[nextInt]
            val result: FrameResult
            if (result2 == null) {
                // A missing result gets an empty output path and is marked failed.
                result = FrameResult(path.fileName.toString(), "", false, d1.describeSelf() + " reported no result for this master")
            } else {
                val s6 = result2.output
                val s7: String?
                if (s6 != null) {
                    val s8 = TreePath.of(s6).path
                    s7 = s1.resolve(s8)
                } else {
                    s7 = null
                }
                val s9 = path.fileName.toString()
                val s10 = s7 ?: ""
                // Success needs both the server's ok flag and a path that maps locally. An ok
                // frame whose path cannot be mapped gets its own error text, and any other frame
                // keeps the server's error.
                result = FrameResult(s9, s10, result2.ok && s7 != null, if (result2.ok && s7 == null) d1.describeSelf() + " named a master path this machine cannot place in its Projects tree" else result2.error)
            }
            frames.add(result)
        }
        return RunResult(1, s2, s3, frames)
    }

    /**
     * Rebuilds a [RunResult] from the wire frames, looking each frame's source
     * up in [list] by its frame index; a frame the list does not have is
     * reported as failed.
     */
    private fun buildRunResultByFrame(list: List<Path>, d1: RemoteJobClient, s1: ProjectRoot, b1: WireRunResult): RunResult {
        val s2 = b1.startedAt
        val s3 = b1.finishedAt
        val frames = ArrayList<FrameResult>()
        for (result3 in b1.frames) {
            // getOrNull turns a negative or out-of-range frame index into null instead of
            // throwing.
            val orNull = list.getOrNull(result3.frameIndex)
            val s6: String?
            if (orNull != null) {
                val s7 = result3.output
                if (s7 != null) {
                    val s8 = TreePath.of(s7).path
                    s6 = s1.resolve(s8)
                } else {
                    s6 = null
                }
            } else {
                s6 = null
            }
            // Known frames are labelled with the full path here, where the by-index rebuild uses
            // only the file name.
            val s8 = orNull?.toString() ?: "(frame #" + result3.frameIndex + ", unknown to this client's job)"
            val s9 = s6 ?: ""
            // A frame whose index is not in the list is always a failure, even if the server
            // marked it ok. Its error text is replaced.
            frames.add(FrameResult(s8, s9, result3.ok && orNull != null, if (orNull == null) d1.describeSelf() + " named frame #" + result3.frameIndex + ", which this job's own list does not have" else result3.error))
        }
        return RunResult(1, s2, s3, frames)
    }

    /**
     * Counts consecutive connection failures. Once [failureCount] reaches
     * [retryLimit], the unreachable message is sent to [reporter] once; when
     * contact returns, the message is cleared and the recovery is reported.
     */
    inner class ContactWatch(private val reporter: LogSink) {
        private var failureCount: Int = 0
        private var firstFailure: Instant? = null
        private var unreachableReported: Boolean = false

        /**
         * The first failure of a streak stamps its start time. Later failures keep that time, so
         * the message shows when contact was first lost.
         */
        fun reason() {
            if (failureCount == 0) {
                firstFailure = clock.invoke()
            }
            failureCount++
            if (!unreachableReported && failureCount >= retryLimit) {
                unreachableReported = true
                // This falls back to the current time if firstFailure was never set.
                val d1 = firstFailure ?: clock.invoke()
                val s2 = Companion.describeUnreachable(clientId, d1, zone)
                reporter.setStatus(s2)
                reporter.log(s2)
            }
        }

        /**
         * The streak resets on every success. The recovery line is logged only if the unreachable
         * message was shown, so short outages stay silent.
         */
        fun recordRecovery(s1: String) {
            failureCount = 0
            firstFailure = null
            if (unreachableReported) {
                unreachableReported = false
                reporter.setStatus(null)
                reporter.log("Back in contact with $clientId — $s1")
            }
        }
    }

    sealed interface Acknowledgement {
        data object Done : Acknowledgement

        data object UnknownToPeer : Acknowledgement

        data class Refused(val reason: String) : Acknowledgement
    }

    // Parsed on the first read of projectRoot, not at construction; if parsing throws, the next
    // read tries again.
    private val lazyClient: ProjectRoot by lazy { parseProjectPath() }

    private fun parseProjectPath(): ProjectRoot {
        return ProjectRoot.parse(projectPath)
    }

    override fun calibrate(
        request: CalibrateRequest,
        log: LogSink,
        cancelled: () -> Boolean,
    ): CalibrateResult = calibrateWithHook(request, log, cancelled).result

    /**
     * Runs the calibration on the remote server, blocking the calling thread until it settles.
     * [hook] defaults to [RemoteHook.DEFAULTS]; [cancelled] is polled while the run is in progress.
     */
    fun calibrateWithHook(
        request: CalibrateRequest,
        log: LogSink,
        cancelled: () -> Boolean,
        hook: RemoteHook = RemoteHook.DEFAULTS,
    ): RemoteDispatch {
        // The runBlocking scope is handed to the run, so work it launches finishes before this
        // returns.
        return runBlocking { CalibrateRunCoroutine(request, this@RemoteJobClient, cancelled, hook, log).runSuspend(this) }
    }

    /**
     * Sends DELETE for the job. A 2xx is [Acknowledgement.Done] and a 404 is
     * [Acknowledgement.UnknownToPeer]; any other answer, or an unreachable server, is
     * [Acknowledgement.Refused] with the server's reason or a short description.
     */
    fun deleteJob(jobId: String): Acknowledgement = runBlocking {
        try {
            val response = client.request {
                method = HttpMethod.Delete
                url("http://$host:$port${ApiRoutes.jobPath(jobId)}")
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            val code = response.status.value
            when {
                code in 200..299 -> Acknowledgement.Done
                // Any 404 counts as unknown to the server, whatever its body says.
                code == HttpStatusCode.NotFound.value -> Acknowledgement.UnknownToPeer
                else -> {
                    val body = response.bodyAsText()
                    // A body that does not decode as a ServerRefusal gives null, so the reason
                    // falls back to the status and the first 200 characters.
                    val refusal = runCatching {
                        WireCodec.json.decodeFromString(ServerRefusal.serializer(), body)
                    }.getOrNull()
                    Acknowledgement.Refused(refusal?.reason
                        ?: "HTTP $code: ${body.take(200)}")
                }
            }
        } catch (e: Exception) {
            // Any exception lands here, cancellation included; checkCancellation sees it before it
            // is turned into a Refused result.
            checkCancellation(e)
            Acknowledgement.Refused("Could not reach ${describeServer()}: ${e.message ?: e::class.simpleName}.")
        }
    }

    /**
     * Asks the server to abandon the job. 202 is [JobTracker.Queued] and another 2xx is
     * [JobTracker.Accepted]; a 404 with the code "unknown-job" is [JobTracker.Unknown], other answers
     * are [JobTracker.Refused], and an unreachable server gives [JobTracker.Failed].
     */
    fun abandonJob(jobId: String): JobTracker = runBlocking {
        try {
            val response = client.post {
                url("http://$host:$port${ApiRoutes.abandonPath(jobId)}")
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            val code = response.status.value
            when {
                // 202 must be checked before the 2xx range, or a queued abandon would read as
                // Accepted.
                code == HttpStatusCode.Accepted.value -> JobTracker.Queued
                code in 200..299 -> JobTracker.Accepted
                else -> {
                    val body = response.bodyAsText()
                    val refusal = runCatching {
                        WireCodec.json.decodeFromString(ServerRefusal.serializer(), body)
                    }.getOrNull()
                    // Unlike deleteJob, a bare 404 is Refused here; only a body whose code is
                    // "unknown-job" means Unknown.
                    if (code == HttpStatusCode.NotFound.value && refusal?.code == "unknown-job") {
                        JobTracker.Unknown
                    } else {
                        JobTracker.Refused(refusal?.reason ?: "HTTP $code: ${body.take(200)}")
                    }
                }
            }
        } catch (e: Exception) {
            // checkCancellation sees the exception first, as in deleteJob, before it becomes
            // Failed.
            checkCancellation(e)
            // A class without a simple name yields the text "null" here.
            JobTracker.Failed(e.message ?: e::class.simpleName.toString())
        }
    }

    // Fetches one job record from the server; a 404 refusal naming an unknown job
    // means the job is missing, any other failure is reported with a reason.
    fun fetchJob(jobId: String): JobFetchResult = runBlocking {
        // runBlocking holds the calling thread until the request and the body read finish.
        try {
            val response = client.get {
                url("http://$host:$port${RemotePaths.jobPath(jobId)}")
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            val bodyText = response.bodyAsText()
            val status = response.status.value

            when {
                // Decode failures report only the first line of the message, since a parser
                // message can span several lines.
                status in 200..299 -> try {
                    JobFetchResult.Found(JobRecord.decode(bodyText))
                } catch (e: Throwable) {
                    JobFetchResult.Failed(
                        "${describeSelf()} answered with a job record this build cannot read: " +
                            e.message?.lineSequence()?.firstOrNull(),
                    )
                }

                else -> {
                    // Error bodies need not be refusal JSON, so a parse failure yields null and
                    // the reason falls back to the first 200 characters of the raw body.
                    val refusal = runCatching {
                        WireJson.format.decodeFromString(ServerRefusal.serializer(), bodyText)
                    }.getOrNull()
                    // Missing needs both a 404 and the "unknown-job" code, so a bare 404 whose
                    // body is not a refusal is reported as Failed instead.
                    if (status == 404 && refusal?.code == "unknown-job") {
                        JobFetchResult.Missing
                    } else {
                        val reason = refusal?.reason ?: bodyText.take(200)
                        JobFetchResult.Failed(
                            "${describeSelf()} answered HTTP $status: $reason",
                        )
                    }
                }
            }
        } catch (e: Exception) {
            checkCancellation(e)
            JobFetchResult.Failed(
                "could not reach ${describeSelf()}: ${e.message ?: e::class.simpleName}",
            )
        }
    }

    /**
     * On any failure the records are null and the error text is set; on success the error is null.
     */
    fun listJobs(): Pair<List<JobRecord>?, String?> = runBlocking {
        val result = fetchJobList()
        Pair(result.records, result.error)
    }

    private suspend fun fetchJobList(): JobListing {
        return try {
            val response = client.get {
                url("http://$host:$port/v1/jobs")
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            val bodyText = response.bodyAsText()
            val status = response.status.value

            when {
                status in 200..299 -> try {
                    JobListing(JobRecordList.decode(bodyText).records, error = null, ok = true)
                } catch (e: Throwable) {
                    JobListing(
                        null,
                        "${describeSelf()} listed its jobs in a form this build cannot read: " +
                            e.message?.lineSequence()?.firstOrNull(),
                        ok = true,
                    )
                }

                else -> {
                    val refusal = runCatching {
                        WireJson.format.decodeFromString(ServerRefusal.serializer(), bodyText)
                    }.getOrNull()
                    val reason = refusal?.reason ?: bodyText.take(200)
                    JobListing(null, "${describeSelf()} answered HTTP $status: $reason", ok = true)
                }
            }
        } catch (e: Exception) {
            checkCancellation(e)
            // ok is false only when no answer arrived; every answered request sets ok to true,
            // even an error status or an unreadable listing.
            JobListing(
                null,
                "could not reach ${describeSelf()}: ${e.message ?: e::class.simpleName}",
                ok = false,
            )
        }
    }

    override fun executeStack(
        stack: StackRunRequest,
        configTargets: ConfigTargetList,
        isCancelled: () -> Boolean,
        onEvent: (StackGroupExecution) -> Unit,
    ): RemoteDispatch {
        // Only the dispatch is returned; the second value from submitJob is dropped.
        val (result, _) = submitJob(stack, configTargets, isCancelled, onEvent = onEvent)
        return result
    }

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
        request: JsonObject,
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

    private suspend fun postJob(body: String, attempt: Int): SubmitAnswer {
        val backoff = backoffMillis(attempt)
        val response = client.post("http://$host:$port/v1/jobs") {
            timeout { requestTimeoutMillis = backoff }
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val text = response.bodyAsText()
        return if (response.status.value == 202) {
            runCatching { SettingsDiffer.json.decodeFromString(JobAccepted.serializer(), text) }
                .fold(
                    onSuccess = { SubmitAnswer.Accepted(it) },
                    onFailure = { SubmitAnswer.Failed(it.message ?: text.take(200)) })
        } else {
            val refusal = runCatching {
                SettingsDiffer.json.decodeFromString(ServerRefusal.serializer(), text)
            }.getOrNull()
            SubmitAnswer.Refused(
                refusal?.reason ?: "HTTP ${response.status.value}: ${text.take(200)}",
                refusal?.code)
        }
    }

    /** One GET of the job: 2xx parses as a JobRecord, anything else fails. */
    private suspend fun fetchRecord(jobId: String): JobRecord {
        val response = client.get("http://$host:$port" + RemotePaths.jobPath(jobId)) {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        if (response.status.value !in 200..299) {
            error("HTTP ${response.status.value} from ${RemotePaths.jobPath(jobId)}")
        }
        return JobRecord.fromJson(response.bodyAsText())
    }

    /** One GET of the event page at `since`: 2xx decodes the events, anything else fails. */
    private suspend fun fetchEvents(jobId: String, since: Int): List<RemoteEvent> {
        val response = client.get("http://$host:$port" + RemotePaths.eventsPath(jobId) + "?since=$since") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        if (response.status.value !in 200..299) {
            error("HTTP ${response.status.value} from ${RemotePaths.eventsPath(jobId)}")
        }
        return RemoteEvent.decodeAll(response.bodyAsText())
    }

    internal data class Listing(
        val records: List<JobRecord>?,
        val reason: String?,
        val answered: Boolean
    )

    sealed interface JobLookup {
        data class Found(val record: JobRecord) : JobLookup

        data object UnknownToPeer : JobLookup

        data class Unreachable(val reason: String) : JobLookup
    }

    sealed interface CancelResult {
        data object Dropped : CancelResult

        data object Stopping : CancelResult

        data object UnknownToPeer : CancelResult

        data class Refused(val reason: String) : CancelResult

        data class Unreachable(val reason: String) : CancelResult
    }

    internal sealed interface TrackResult {
        val lastState: String

        data class Terminal(
            val state: String,
            val outcome: JobOutcomeWire?
        ) : TrackResult {
            // A terminal job's last state is the terminal state itself.
            override val lastState: String
                get() = state
        }

        /**
         * Unlike Terminal, lastState is stored here, since no terminal state is known to stand in
         * for it.
         */
        data class LostContact(
            val reason: String,
            val logTail: List<String>,
            override val lastState: String
        ) : TrackResult
    }

    internal sealed interface SubmitResult {
        data class Accepted(
            val jobId: String,
            val record: JobRecord,
            val settingsEcho: JsonObject?,
            val acceptedAt: Instant
        ) : SubmitResult

        /**
         * Busy defaults to false, so a NotStarted built without it reads as a plain refusal.
         */
        data class NotStarted(
            val reason: String,
            val busy: Boolean = false
        ) : SubmitResult

        data class Unknown(val reason: String) : SubmitResult
    }

    /**
     * Private, so these answer types never leave this class; Malformed is kept apart from Refused.
     */
    private sealed interface SubmitAnswer {
        data class Accepted(val accepted: JobAccepted) : SubmitAnswer

        data class Refused(
            val reason: String,
            val code: String?
        ) : SubmitAnswer {
            /**
             * True only when the refusal code is exactly "busy"; a null or any other code counts
             * as not busy.
             */
            val busy: Boolean
                get() = code == "busy"
        }

        data class Malformed(val detail: String) : SubmitAnswer
    }

    /**
     * Maps a job's wire outcome onto the local [RunState]. Master paths are resolved through
     * [projects]; frame indices are looked up in [frames].
     */
    fun mapStackOutcome(
        wire: JobOutcomeWire?,
        reportedState: String,
        frames: List<Path>,
        projects: ProjectRoot,
    ): RunState {
        // A missing outcome becomes a failure that quotes the state the remote reported, with no
        // messages attached.
        if (wire == null) {
            return RunState.Failed(
                describeSelf() + " reported this job as \"" + reportedState + "\" with no result to read.",
                emptyList(),
            )
        }
        // Completed, FinishedUnparsed and Cancelled outcomes are all reported as failures, because
        // none of them carries stacking groups to record.
        return when (wire) {
            is JobOutcomeWire.Stack -> {
                val groups =
                    wire.detail.groups.map { execution ->
                        val masters =
                            execution.masters.map { result ->
                                val resolved = result.path?.let { projects.resolve(TreePath(it)) }
                                // The local path is used when it resolves, otherwise the raw wire
                                // path, otherwise an empty string; a master counts as saved only
                                // if it resolved, so an unresolved path never appears as a usable
                                // saved file.
                                MasterResult(
                                    result.kind,
                                    result.label,
                                    resolved ?: result.path ?: "",
                                    result.saved && resolved != null,
                                    result.inputs,
                                    // A saved master whose path cannot be placed locally is reported as an error.
                                    if (result.saved && resolved == null)
                                        describeSelf() + " named a master path this machine cannot place in its Projects tree"
                                    else result.error,
                                    result.warnings,
                                    result.stats,
                                    result.duration,
                                )
                            }
                        val stages = execution.stages.map { it.toLocal() }
                        // A frame index outside the submitted frame list, negative ones included,
                        // becomes a readable placeholder instead of throwing, so one bad index
                        // does not discard the whole result.
                        val verdicts =
                            execution.frames.map { verdict ->
                                val frame =
                                    frames.getOrNull(verdict.frameIndex)?.toString()
                                        ?: ("(frame #" + verdict.frameIndex + ", unknown to this client's job)")
                                // The measurement is converted with the same frame label as the
                                // verdict, placeholder included.
                                FrameVerdict(
                                    frame,
                                    verdict.verdict,
                                    verdict.reason,
                                    verdict.criterion,
                                    verdict.summary,
                                    verdict.note,
                                    verdict.breaches.map { it.toLocal() },
                                    verdict.measurement?.toLocal(frame),
                                    verdict.score,
                                )
                            }
                        StackGroupExecution(execution.name, masters, stages, verdicts, null)
                    }
                // The completeness flag is passed through unchanged from the wire detail.
                RunState.Ran(StackExecution(groups, wire.detail.complete))
            }
            is JobOutcomeWire.NotStarted -> RunState.NotStarted(wire.reason)
            is JobOutcomeWire.Failed -> RunState.Failed(wire.reason, wire.messages)
            is JobOutcomeWire.Completed,
            is JobOutcomeWire.FinishedUnparsed,
            is JobOutcomeWire.Cancelled ->
                RunState.Failed(
                    describeSelf() + " answered a stacking job with a calibration result \u2014 nothing was recorded.",
                    emptyList(),
                )
        }
    }

    private fun waitingState(reason: String): JobRunResult =
        JobRunResult(RunState.NotStarted(reason), null)

    override fun runMasters(
        request: MastersRequest,
        targets: ConfigTargetList,
        cancelled: () -> Boolean,
    ): MastersResult = MastersResult(submitJob(request, targets, cancelled).result)

    /**
      * Translates [request] onto the peer's Projects tree, submits it, and
      * blocks until the peer reports the job as finished (or still running).
      * If the peer would apply different stacking settings than were sent,
      * the job is cancelled instead of run.
      */
    public fun submitJob(
        request: StackRunRequest,
        progress: ProgressSink,
        isCancelled: () -> Boolean,
        listener: RemoteJobListener = RemoteJobListener.none(),
        onGroup: (StackGroupExecution) -> Unit = {},
    ): RemoteJobResult = runBlocking {
        val root = projectRoot()
            ?: return@runBlocking errorResult(
                "This machine has no Projects folder set (App settings › Paths), so nothing can be " +
                    "translated onto $peerLabel's tree."
            )
        // Nothing has been sent yet, so no remote cancel is needed.
        if (isCancelled()) {
            return@runBlocking errorResult("cancelled before it was sent to $peerLabel")
        }
        RemoteCompatibility.hardIncompatibility(request.graph, request.settings)?.let { rejection ->
            return@runBlocking errorResult(rejection)
        }
        // Counted locally so wire frame indices can be mapped back to local frames.
        val frames = localFrames(request)
        val stack = when (val translation = RemoteJob.Stack.translate(request, root)) {
            is Translation.OutsideRoot -> return@runBlocking errorResult(
                "${translation.path} is outside this machine's own Projects tree (App settings › Paths)."
            )
            is Translation.Translated -> translation.value
        }
        // Local frame indices must line up one-to-one with the wire frames.
        check(stack.frames.size == frames.size) {
            "RemoteJobExecutor counted ${frames.size} local frame(s) but built ${stack.frames.size} " +
                "wire frame(s) for the same groups — the two orderings have diverged; refusing rather " +
                "than mis-map a frame index."
        }
        // The settings compared below are read from this same encoded payload, so the check runs
        // against exactly what goes over the wire.
        val payload = WireFormat.json.encodeToJsonElement(RemoteJob.serializer(), stack).jsonObject
        val sentSettings = payload["settings"] as? JsonObject
        val submittedAt = clock()
        val settingsHash = SettingsFingerprint.of(stack)
        // A non-null message from the listener vetoes the run before anything reaches the peer.
        listener.beforeSubmit(
            SubmissionPlan(submittedAt, peerLabel, frames, settingsHash, null, stack.frames.size)
        )?.let { veto ->
            return@runBlocking errorResult(veto)
        }
        val accepted = when (val outcome = submit(payload, stack.frames.size, settingsHash, progress, listener)) {
            is SubmitOutcome.Refused ->
                return@runBlocking errorResult(outcome.message).copy(retryable = outcome.retryable)
            is SubmitOutcome.Unreachable -> return@runBlocking RemoteJobResult(
                RemoteRunState.Failed(outcome.message, emptyList()),
                null,
                unreachable = true,
            )
            is SubmitOutcome.Accepted -> outcome
        }
        val job = jobInfo(accepted, submittedAt)
        listener.submitted(job)
        val effectiveSettings = accepted.effectiveSettings
        // Settings are compared only when both sides are present; if the peer reports no effective
        // settings, the job runs unchecked.
        if (sentSettings != null && effectiveSettings != null) {
            val differences = WireFormat.differences(sentSettings, effectiveSettings)
            if (differences.isNotEmpty()) {
                // A failed cancel is ignored; the status is re-read so the result shows the peer's own
                // view, falling back to the submitted status when none comes back.
                runCatching { cancelJob(accepted.jobId) }
                val status = currentStatus(accepted.jobId)
                return@runBlocking RemoteJobResult(
                    RemoteRunState.Cancelled(
                        "$peerLabel would run this with different stacking settings than sent, so the job " +
                            "was cancelled: " + differences.joinToString("; ") { it.description }
                    ),
                    job.copy(status = status ?: job.status),
                )
            }
        }
        val polled = poll(accepted.jobId, progress, isCancelled)
        val state: RemoteRunState = when (polled) {
            is PollOutcome.Failed -> RemoteRunState.Failed(polled.message, polled.log)
            is PollOutcome.Finished -> completedState(polled.outcome, polled.detail, frames, root)
        }
        // A job still running on the peer returns without fetching its record or reporting groups to
        // onGroup.
        if (polled.status == "running") {
            return@runBlocking RemoteJobResult(state, job)
        }
        (state as? RemoteRunState.Completed)?.execution?.groups?.forEach(onGroup)
        // A failed record fetch is tolerated: timestamps, executor and message fall back to the
        // submitted job's values, and finishedAt stays null.
        val record = runCatching { fetchRecord(accepted.jobId) }.getOrNull()
        RemoteJobResult(
            state,
            job.copy(
                startedAt = record?.startedAt ?: job.startedAt,
                finishedAt = record?.finishedAt,
                status = polled.status,
                executor = record?.executor ?: job.executor,
                message = record?.message ?: job.message,
            ),
        )
    }

    /**
     * Builds the coroutine that stages a [RemoteJob.Calibrate] envelope for the peer, waits for
     * its verdict and folds the peer's job record back into the receipt.
     */
    private fun calibrateOnPeer(
        request: CalibrateRequest,
        isCancelled: () -> Boolean,
        journal: ReceiptJournal,
        transport: JobTransport,
    ): suspend CoroutineScope.() -> RemoteDispatch = dispatch@{
        if (request.photometry) {
            // Refused before any folder lookup or verification work.
            return@dispatch errorResult("Calibrate for photometry runs on this machine only.")
        }
        val root = projectsRoot() ?: return@dispatch errorResult(
            "This machine has no Projects folder set (App settings › Paths), so nothing can be " +
                "translated onto ${describeServer()}'s tree.",
        )
        // Cancellation is honoured here only; once the intent is journalled, cancelling goes
        // through awaitJob.
        if (isCancelled()) {
            // Nothing was sent, so there is nothing to receipt.
            return@dispatch RemoteDispatch(
                CalibrateResult(RunOutcome.Cancelled(null), null, null),
                null,
            )
        }

        // Verify the cosmetic choice, with or without a transported defect map.
        val verified = when (val source = request.cosmetic) {
            is CosmeticSource.FromSettings ->
                CalibrationResult.fromSettings(source.settings, request.engine)
            is CosmeticSource.Transported ->
                CalibrationResult.fromSettingsWithFrames(
                    source.settings,
                    source.defects,
                    source.defectMapSha256,
                    request.engine,
                )
        }
        val cosmeticReady = when (verified) {
            is CalibrationResult.Refused -> return@dispatch errorResult(verified.message)
            is CalibrationResult.Ready -> verified
        }

        // A deck the peer could never honour must not be shipped to it.
        NightFrontCalibration.matchMasters(request.jobs, request.masterSelection, jobStore)?.let {
            return@dispatch errorResult(it)
        }

        val localFrames = collectExistingFrames(request.jobs)
        describeProblem(request)?.let { return@dispatch errorResult(it) }

        val run = CalibrationRun(
            jobs = request.jobs,
            inputRoot = placeholderRoot,
            outputRoot = placeholderRoot,
            cosmeticParams = cosmeticReady.cosmetic,
            options = request.options,
        )
        // Each job's output directory is derived from request.outputRoot; a Failure names a path
        // that cannot be translated under root.
        val calibrate = when (val built = RemoteJob.Calibrate.buildCalibrate(
            run,
            request.engine,
            root,
            cosmeticReady.defectMapSha256,
        ) { job: CalibrationJob -> JobPaths.jobDirFor(request.outputRoot, job) }) {
            is Outcome.Failure ->
                return@dispatch errorResult("${built.message} is outside this machine's own Projects tree (App settings › Paths).")
            is Outcome.Success -> built.value
        }
        // Frame indices on the wire are mapped back to localFrames when the outcome is read, so
        // both lists must have the same length and order; a mismatch throws instead of returning
        // an error result.
        check(calibrate.frames.size == localFrames.size) {
            "RemoteJobExecutor counted ${localFrames.size} local light(s) but built " +
                "${calibrate.frames.size} wire frame(s) for the same jobs — the two orderings have " +
                "diverged; refusing rather than mis-map a frame index."
        }

        val encoded = WireJson.json().encodeToJsonElement(RemoteJob.serializer(), calibrate).jsonObject
        // Taken from the encoded envelope rather than the request, so the later comparison checks
        // exactly what went over the wire. When the envelope has no cosmetic settings object this
        // is null and the mismatch check is skipped.
        val sentSettings = (encoded["cosmetic"] as? JsonObject)?.get("settings") as? JsonObject
        val startedAt = clock()
        val cosmeticRecord = CosmeticRunRecord.of(cosmeticReady, request.engine, request.jobs)
        // The same digest goes into the journalled intent and the post, so a receipt can be paired
        // with the intent that preceded it.
        val requestDigest = JobDigest.digest(calibrate)

        // Before anything is staged, the intent is journalled; a refusal ends the dispatch here.
        journal.recordIntent(
            RemoteJobIntent(
                startedAt,
                describeServer(),
                localFrames,
                requestDigest,
                cosmeticRecord,
                calibrate.frames.size,
            ),
        )?.let { return@dispatch errorResult(it) }

        val started = postJob(encoded, calibrate.frames.size, requestDigest, transport, journal)
        // StartUnknown means the peer may or may not hold the job, so no receipt is written and
        // the caller is told through startUnknown rather than an ordinary error.
        val accepted = when (started) {
            is StartResult.StartNotStarted ->
                return@dispatch errorResult(started.reason).copy(peerBusy = started.peerBusy)
            is StartResult.StartUnknown -> return@dispatch RemoteDispatch(
                CalibrateResult(RunOutcome.Failed(started.reason, null, emptyList(), null), null, null),
                null,
                startUnknown = true,
            )
            is StartResult.StartAccepted -> started
        }
        val receipt = receiptFor(accepted, startedAt)
        // Journalled before the settings check, so even a job cancelled for a mismatch leaves a
        // receipt.
        journal.recordReceipt(receipt)

        // The peer would run other cosmetic settings than were sent: cancel the job and say why.
        val executedSettings = accepted.executedSettings
        if (sentSettings != null && executedSettings != null) {
            val mismatches = WireJson.checkAgainst(sentSettings, executedSettings)
            if (mismatches.isNotEmpty()) {
                // A failed cancel is ignored; the status is still fetched, and the receipt keeps
                // its own status if that fetch returns null.
                runCatching { cancelJob(accepted.jobId) }
                val status = fetchStatus(accepted.jobId)
                val refused = CalibrateResult(
                    RunOutcome.Refused(
                        describeServer() +
                            " would run this with different cosmetic-correction settings than sent, so the job was cancelled: " +
                            mismatches.joinToString("; ") { it.describe() },
                    ),
                    null,
                    null,
                )
                return@dispatch RemoteDispatch(refused, receipt.copy(status = status ?: receipt.status))
            }
        }

        // Wait for a verdict and read the master.
        val verdict = awaitJob(accepted.jobId, transport, isCancelled)
        val mapped: CalibrateResult = when (verdict) {
            is JobState.LostContact -> CalibrateResult(
                RunOutcome.Failed(verdict.reason, null, verdict.warnings, null),
                null,
                null,
            )
            is JobState.Terminal -> CalibrateResult(
                readOutcome(
                    wire = verdict.outcome,
                    outputDir = verdict.runDir,
                    localFrames = localFrames,
                    projectRoot = root,
                ),
                null,
                null,
            )
        }

        val status = verdict.status
        // A job still running returns the bare receipt: no job record is fetched and a success is
        // not stamped with the cosmetic record.
        if (status == "running") {
            return@dispatch RemoteDispatch(mapped, receipt)
        }

        // Best effort: without the peer's job record the receipt keeps its own values.
        val jobRecord = runCatching { fetchJobRecord(accepted.jobId) }.getOrNull()
        val outcome = mapped.outcome
        // Only a success carries a result, so only it gets the locally built cosmetic record
        // attached.
        val result = if (outcome is RunOutcome.Succeeded) {
            mapped.copy(outcome = outcome.copy(result = outcome.result.copy(cosmeticRecord = cosmeticRecord)))
        } else {
            mapped
        }
        RemoteDispatch(
            result,
            receipt.copy(
                outputDir = jobRecord?.outputDir ?: receipt.outputDir,
                executedCosmetic = jobRecord?.cosmetic,
                status = status,
                completeness = jobRecord?.completeness ?: receipt.completeness,
                executedPeer = jobRecord?.peer ?: receipt.executedPeer,
            ),
        )
    }

    companion object {
        /** Formats the time shown in the unreachable message. */
        private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")

        // Placeholder path: a remote job has no local one.
        private val cachePath = Path.of("(unused — remote job)")

        /** The message reported once [s1] has been unreachable since [instant]. */
        fun describeUnreachable(s1: String, instant: Instant, id: ZoneId): String {
            // timeFormatter must be assigned before this runs, or Kotlin throws
            // UninitializedPropertyAccessException.
            return s1 + " unreachable since " + timeFormatter.format(instant.atZone(id) as TemporalAccessor) + " — still waiting; the job may be running there"
        }

        /** Milliseconds to wait before retry attempt [i1]: 30 s plus 250 ms per
         * attempt, negative attempts counting as 0. */
        fun backoffMillis(i1: Int): Long {
            // For example, attempt 4 gives 30000 + 250 × 4 = 31000 ms, and attempt -3 gives 30000
            // ms. Long arithmetic keeps even the largest Int attempt from overflowing.
            return 30000L + 250L * i1.coerceAtLeast(0)
        }

        /** Twice [backoffMillis]. */
        fun doubleBackoffMillis(i1: Int): Long {
            // For example, attempt 4 gives 2 × 31000 = 62000 ms.
            return 2 * backoffMillis(i1)
        }

        /** Walks [e1]'s cause chain, at most 8 links, looking for any
         * connection-failure exception type. */
        fun isConnectionFailure(e1: Throwable): Boolean {
            // take(8) stops the walk even when a cause chain loops back on itself. The first
            // element checked is e1 itself.
            for (e2 in generateSequence<Throwable>(e1) { causeOf(it) }.take(8)) {
                if (e2 is ConnectException || e2 is ConnectTimeoutException || e2 is NoRouteToHostException || e2 is UnknownHostException || e2 is UnresolvedAddressException) {
                    return true
                }
            }
            return false
        }

        private fun causeOf(e1: Throwable): Throwable? {
            return e1.cause
        }

        /** Paths of every job in [list], deduplicated, in first-seen order. */
        fun collectPathsFromList(list: List<CalibrationJob>): List<Path> {
            // LinkedHashSet drops repeated paths and keeps the order they were first seen.
            val set = LinkedHashSet<Path>()
            for (b1 in list) {
                for (path in b1.inputPaths) {
                    set.add(path)
                }
            }
            return set.toList()
        }

        /** Paths of every frame in the groups of [d1], deduplicated, in first-seen order. */
        fun collectPathsFromJob(d1: StackRunRequest): List<Path> {
            val set = LinkedHashSet<Path>()
            for (fo1 in d1.groups) {
                for (m1 in fo1.planned.group.frames) {
                    set.add(m1.path)
                }
            }
            return set.toList()
        }

        /** The path of every group in [o1], in order. */
        fun collectPathsFromOutcome(o1: MastersRequest): List<Path> {
            // Unlike the other collectors, this one keeps duplicates, so entry i is the output
            // path of group i.
            val collection = ArrayList<Path>()
            for (a1 in o1.groups) {
                collection.add(a1.outputPath)
            }
            return collection
        }
    }
}
