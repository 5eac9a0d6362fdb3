/*
 * Runs calibration, master-building and stacking jobs on a remote peer over HTTP and exposes job
 * delete, abandon, fetch and list calls, each of which blocks on one request. Every run follows
 * the same order: check the local Projects root and cancellation, translate the request onto the
 * peer's tree, encode it as JSON, let the hook veto or journal it, submit it, compare any settings
 * echo, poll events until a terminal state, map the wire outcome back onto local result types, and
 * then refresh the receipt from the peer's job record. A ContactWatch turns consecutive silent
 * intervals into a single unreachable message and a later recovery message. When a submit answer
 * is lost or unreadable, the peer's job list is searched for a job with the request's digest
 * before the submit is reported as unconfirmed.
 */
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
import com.taldarix.nightfront.processing.PixInsightScriptWriter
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
    private val backoffMillis: (Int) -> Long = ::submitTimeoutMillis,
    private val attempts: Int = 15,
    private val retryLimit: Int = 2,
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val extendedTimeoutMillis: Long = 15_000,
    private val jobStore: FrameLoader = FrameLevelStore.shared,
) : RunExecutor {
    // The names the parts of this client used for the same settings.
    private val httpClient: HttpClient get() = client
    // The same prefix that each request method builds inline from host and port.
    private val baseUrl: String get() = "http://$host:$port"
    private val requestTimeoutMillis: Long get() = timeoutMillis
    private val peerName: String get() = clientId
    // This is the same function as backoffMillis, which defaults to submitTimeoutMillis.
    private val pollInterval: (Int) -> Long get() = backoffMillis
    private val listAttempts: Int get() = attempts
    // Both this and listAttempts read attempts, 15 by default.
    private val maxClusterAttempts: Int get() = attempts
    // Integer division drops the remainder, so 15_000 gives 15 and 1_500 gives 1.
    private val timeoutSec: Int get() = (extendedTimeoutMillis / 1000).toInt()

    /** The local project root for [projectPath], or null when there is none or it cannot be parsed. */
    val projectRoot: ProjectRoot? by lazy {
        // A missing project path yields null without any attempt to parse it.
        val f1 = projectPath ?: return@lazy null
        val s1 = f1.toString()
        try {
            ProjectRoot(PathStyle.detect(s1), s1)
        } catch (e1: Throwable) {
            null
        }
    }

    /** Sends an authorized POST to the endpoint for [s1]; the response is not read. */
    private suspend fun postRequest(s1: String) {
        // The path comes from JobPaths.cancelPath. followJob and both settings-mismatch branches
        // use this call to stop a job. The status code is not examined, so only a thrown exception
        // counts as failure to the callers' runCatching.
        val s2 = "http://$host:$port" + JobPaths.cancelPath(s1)
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Post
        builder.url(s2)
        builder.header("Authorization", "Bearer $token")
        // The statement runs the prepared request and returns the response, which is dropped.
        val statement = HttpStatement(builder, client)
        statement.execute()
    }

    /** Rethrows a cancellation only once this coroutine itself is no longer active. */
    private suspend fun checkCancellation(e1: Exception) {
        // A CancellationException while this coroutine is still active falls through, so the
        // caller's catch handles it like any other failure. Every non-cancellation exception also
        // falls through.
        if (e1 is CancellationException) {
            if (!coroutineContext.isActive) {
                throw e1
            }
        }
    }

    private fun newRun(s1: String): RemoteDispatch {
        // The result for every refusal before submission: a NotStarted outcome with no receipt.
        return RemoteDispatch(CalibrateResult(RunOutcome.NotStarted(s1), null, null), null)
    }

    private fun describeSelf(): String {
        // This equals the default clientId, but it ignores an overriding clientId. ContactWatch
        // messages use clientId and every other message uses this value.
        return "$host:$port"
    }

    /** The name this client gives the peer in its messages. */
    private val peerLabel: String get() = describeSelf()

    private fun projectRoot(): ProjectRoot? = projectRoot

    /** Names the first light that is no longer on disk here, or null when every light is. */
    private fun describeProblem(frames: List<Path>): String? =
        frames.firstOrNull { !java.nio.file.Files.exists(it) }
            ?.let { "$it is no longer on this machine, so the job was not sent to ${describeSelf()}." }

    /** While no answer has come, each quiet wait counts as a missed contact, so a long silence is reported once. */
    private suspend fun watchCancellation(answered: AtomicBoolean, watch: ContactWatch) {
        // The loop ends only once answered is set or the watcher is cancelled. With the 2,000 ms
        // default wait and retryLimit 2, the second silent interval, about 4 s in, triggers the
        // unreachable message.
        while (!answered.get()) {
            delay(requestTimeoutMillis)
            if (!answered.get()) watch.reason()
        }
    }

    /** Event handler that ignores every event. */
    private fun acceptFrame(fm1: RemoteEvent) {
    }

    // The request and socket timeouts share one value; the connect timeout is left unchanged.
    private fun applyTimeouts(l1: Long, e1: HttpTimeoutConfig) {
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
        // A duplicate frameIndex keeps the last wire result. Wire frames whose index is at or
        // beyond list.size are never read, because the loop below walks list indices.
        val byIndex = LinkedHashMap<Int, WireFrameResult>()
        for (o1 in b1.frames) {
            byIndex[o1.frameIndex] = o1
        }
        val s2 = b1.startedAt
        val s3 = b1.finishedAt
        val frames = ArrayList<FrameResult>()
        // The output has exactly list.size entries in list order. For 3 masters and wire frames
        // with indices 0 and 2, entries 0 and 2 are mapped and entry 1 is reported as missing.
        for (nextInt in list.indices) {
            val path = list[nextInt]
            val result2 = byIndex[nextInt]
            val result: FrameResult
            if (result2 == null) {
                result = FrameResult(path.fileName.toString(), "", false, d1.describeSelf() + " reported no result for this master")
            } else {
                val s6 = result2.output
                val s7: String?
                if (s6 != null) {
                    val s8 = s6.rel
                    // The peer's relative path is placed under the local Projects root; null means
                    // it cannot be placed.
                    s7 = s1.resolve(s8)
                } else {
                    s7 = null
                }
                val s9 = path.fileName.toString()
                val s10 = s7 ?: ""
                // Success needs both the wire ok flag and a resolved path. When the peer reported
                // success but the path could not be placed, the placement message replaces the
                // error. Otherwise the peer's own error is kept.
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
        // Unlike the by-index variant, the output follows the wire frames' order and count, so a
        // duplicated index yields duplicated entries and an unmentioned light yields none.
        val s2 = b1.startedAt
        val s3 = b1.finishedAt
        val frames = ArrayList<FrameResult>()
        for (result3 in b1.frames) {
            // getOrNull turns a negative or too-large frame index into null instead of throwing.
            val orNull = list.getOrNull(result3.frameIndex)
            val s6: String?
            if (orNull != null) {
                val s7 = result3.output
                if (s7 != null) {
                    val s8 = s7.rel
                    s6 = s1.resolve(s8)
                } else {
                    s6 = null
                }
            } else {
                s6 = null
            }
            // Entries are named by the full local path here, whereas the by-index variant uses
            // only the file name.
            val s8 = orNull?.toString() ?: "(frame #" + result3.frameIndex + ", unknown to this client's job)"
            val s9 = s6 ?: ""
            // Success depends on the wire flag and a known frame; when the output cannot be
            // resolved, the output path is left empty.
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
        /**
         * The number of missed contacts since the last recovery.
         */
        private var failureCount: Int = 0
        /**
         * When the current streak began; the unreachable message shows this time, not the time of
         * the latest miss.
         */
        private var firstFailure: Instant? = null
        /**
         * Keeps the message to one per streak until recordRecovery clears it.
         */
        private var unreachableReported: Boolean = false

        /**
         * With retryLimit 2, the first call stores the time and sets the count to 1. The second
         * call reaches 2 and reports, for example, "peer:7000 unreachable since 21:47 — …". A
         * third call adds nothing.
         */
        fun reason() {
            if (failureCount == 0) {
                firstFailure = clock.invoke()
            }
            failureCount++
            if (!unreachableReported && failureCount >= retryLimit) {
                unreachableReported = true
                // The clock fallback applies only if no start time was recorded.
                val d1 = firstFailure ?: clock.invoke()
                val s2 = Companion.describeUnreachable(clientId, d1, zone)
                reporter.setStatus(s2)
                reporter.log(s2)
            }
        }

        /**
         * Each call resets the streak, even if nothing was reported. The status is cleared and the
         * recovery logged only when the unreachable message had been shown.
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

    // The outcome of deleteJob.
    sealed interface Acknowledgement {
        data object Done : Acknowledgement

        data object UnknownToPeer : Acknowledgement

        data class Refused(val reason: String) : Acknowledgement
    }

    // Unlike projectRoot, this neither checks projectPath for null nor catches a parsing failure,
    // so a failure surfaces on first access.
    private val lazyClient: ProjectRoot by lazy { parseProjectPath() }

    private fun parseProjectPath(): ProjectRoot {
        return ProjectRoot(PathStyle.detect(projectPath.toString()), projectPath.toString())
    }

    // Only the CalibrateResult is kept; the receipt and the busy and unknown flags of the dispatch
    // are dropped.
    override fun execute(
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
        hook: RemoteHook = RemoteHook.noop,
    ): RemoteDispatch {
        // The built coroutine runs with the runBlocking scope as its receiver, so this thread
        // stays blocked through submission and the whole event follow.
        return runBlocking { calibrateOnPeer(request, cancelled, hook, log).invoke(this) }
    }

    /**
     * Sends DELETE for the job. A 2xx is [Acknowledgement.Done] and a 404 is
     * [Acknowledgement.UnknownToPeer]; any other answer, or an unreachable server, is
     * [Acknowledgement.Refused] with the server's reason or a short description.
     */
    fun deleteJob(jobId: String): Acknowledgement = runBlocking {
        // A thrown exception, such as a connection failure, is caught below and becomes Refused.
        try {
            val response = client.request {
                method = HttpMethod.Delete
                url("http://$host:$port${JobPaths.jobPath(jobId)}")
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            val code = response.status.value
            when {
                code in 200..299 -> Acknowledgement.Done
                code == HttpStatusCode.NotFound.value -> Acknowledgement.UnknownToPeer
                else -> {
                    val body = response.bodyAsText()
                    val refusal = runCatching {
                        // A body that is not a refusal document decodes to null rather than
                        // throwing.
                        SettingsDiffer.json.decodeFromString(ServerRefusal.serializer(), body)
                    }.getOrNull()
                    // The server's stated reason wins; otherwise the status and at most the first
                    // 200 characters of the body are shown.
                    Acknowledgement.Refused(refusal?.reason
                        ?: "HTTP $code: ${body.take(200)}")
                }
            }
        } catch (e: Exception) {
            // Real cancellation is rethrown first; everything else becomes a Refused with a
            // description.
            checkCancellation(e)
            Acknowledgement.Refused("Could not reach ${describeSelf()}: ${e.message ?: e::class.simpleName}.")
        }
    }

    /**
     * Asks the server to abandon the job. 202 is [CancelResult.Stopping] and another 2xx is
     * [CancelResult.Dropped]; a 404 with the code "unknown-job" is [CancelResult.UnknownToPeer], other answers
     * are [CancelResult.Refused], and an unreachable server gives [CancelResult.Unreachable].
     */
    fun abandonJob(jobId: String): CancelResult = runBlocking {
        try {
            val response = client.post {
                url("http://$host:$port${JobPaths.abandonPath(jobId)}")
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            val code = response.status.value
            when {
                // 202 is tested before the general 2xx range, so an accepted cancel maps to
                // Stopping rather than Dropped.
                code == HttpStatusCode.Accepted.value -> CancelResult.Stopping
                code in 200..299 -> CancelResult.Dropped
                else -> {
                    val body = response.bodyAsText()
                    val refusal = runCatching {
                        SettingsDiffer.json.decodeFromString(ServerRefusal.serializer(), body)
                    }.getOrNull()
                    // A 404 counts as unknown only with the "unknown-job" code; a bare 404 is
                    // Refused.
                    if (code == HttpStatusCode.NotFound.value && refusal?.code == "unknown-job") {
                        CancelResult.UnknownToPeer
                    } else {
                        CancelResult.Refused(refusal?.reason ?: "HTTP $code: ${body.take(200)}")
                    }
                }
            }
        } catch (e: Exception) {
            checkCancellation(e)
            CancelResult.Unreachable(e.message ?: e::class.simpleName.toString())
        }
    }

    // Fetches one job record from the server; a 404 refusal naming an unknown job
    // means the job is missing, any other failure is reported with a reason.
    fun fetchJob(jobId: String): JobLookup = runBlocking {
        try {
            val response = client.get {
                url("http://$host:$port${JobPaths.jobPath(jobId)}")
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            // The body is read before the status check so that one text serves both the record
            // parse and the refusal decode.
            val bodyText = response.bodyAsText()
            val status = response.status.value

            when {
                status in 200..299 -> try {
                    // A 2xx whose body does not parse is reported as Unreachable with only the
                    // first line of the parse error.
                    JobLookup.Found(JobRecord.fromJson(bodyText))
                } catch (e: Throwable) {
                    JobLookup.Unreachable(
                        "${describeSelf()} answered with a job record this build cannot read: " +
                            e.message?.lineSequence()?.firstOrNull(),
                    )
                }

                else -> {
                    val refusal = runCatching {
                        SettingsDiffer.json.decodeFromString(ServerRefusal.serializer(), bodyText)
                    }.getOrNull()
                    // Only a 404 that carries the "unknown-job" code means the peer has no such
                    // job; every other failure keeps its status and reason.
                    if (status == 404 && refusal?.code == "unknown-job") {
                        JobLookup.UnknownToPeer
                    } else {
                        val reason = refusal?.reason ?: bodyText.take(200)
                        JobLookup.Unreachable(
                            "${describeSelf()} answered HTTP $status: $reason",
                        )
                    }
                }
            }
        } catch (e: Exception) {
            checkCancellation(e)
            JobLookup.Unreachable(
                "could not reach ${describeSelf()}: ${e.message ?: e::class.simpleName}",
            )
        }
    }

    // On success the pair holds the records and a null reason; on any failure it holds null
    // records and a reason.
    fun listJobs(): Pair<List<JobRecord>?, String?> = runBlocking {
        val result = fetchJobList()
        Pair(result.records, result.reason)
    }

    private suspend fun fetchJobList(): Listing {
        return try {
            val response = client.get {
                url("http://$host:$port/v1/jobs")
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            val bodyText = response.bodyAsText()
            val status = response.status.value

            when {
                status in 200..299 -> try {
                    // answered is true for any HTTP reply, even an error status or an unreadable
                    // body. Only a thrown exception gives false, and findJobRecord uses that to
                    // choose between recovery and a missed contact.
                    Listing(JobRecordList.fromJson(bodyText).records, reason = null, answered = true)
                } catch (e: Throwable) {
                    Listing(
                        null,
                        "${describeSelf()} listed its jobs in a form this build cannot read: " +
                            e.message?.lineSequence()?.firstOrNull(),
                        answered = true,
                    )
                }

                else -> {
                    val refusal = runCatching {
                        SettingsDiffer.json.decodeFromString(ServerRefusal.serializer(), bodyText)
                    }.getOrNull()
                    val reason = refusal?.reason ?: bodyText.take(200)
                    Listing(null, "${describeSelf()} answered HTTP $status: $reason", answered = true)
                }
            }
        } catch (e: Exception) {
            checkCancellation(e)
            Listing(
                null,
                "could not reach ${describeSelf()}: ${e.message ?: e::class.simpleName}",
                answered = false,
            )
        }
    }

    override fun executeStack(
        stack: StackRunRequest,
        configTargets: LogSink,
        isCancelled: () -> Boolean,
        onEvent: (StackGroupExecution) -> Unit,
    ): RunState {
        // The receipt is dropped, and onEvent receives each group only after a terminal Ran
        // outcome.
        val (result, _) = submitJob(stack, configTargets, isCancelled, onGroup = onEvent)
        return result
    }

    /**
     * Maps the host's [wire] outcome for a job that ended in [state] onto a local [RunOutcome], aligning any
     * per-path results to [paths].
     */
    fun toMastersOutcome(wire: JobOutcomeWire?, state: String, paths: List<Path>, resolver: ProjectRoot): RunOutcome {
        // A terminal state with no outcome payload counts as a failure with no partial result.
        if (wire == null) {
            return RunOutcome.Failed(
                describeSelf() + " reported this job as \"" + state + "\" with no result to read.",
                null,
                emptyList(),
                null,
            )
        }
        // Index matching fits here because paths holds one output path per group, in group order.
        return when (wire) {
            is JobOutcomeWire.Completed ->
                RunOutcome.Completed(buildRunResultByIndex(paths, this, resolver, wire.result), wire.exitCode)
            is JobOutcomeWire.FinishedUnparsed -> RunOutcome.FinishedUnparsed(wire.exitCode)
            is JobOutcomeWire.Failed -> RunOutcome.Failed(
                wire.reason,
                wire.exitCode,
                wire.logTail,
                wire.partial?.let { buildRunResultByIndex(paths, this, resolver, it) },
            )
            is JobOutcomeWire.Cancelled ->
                RunOutcome.Cancelled(wire.partial?.let { buildRunResultByIndex(paths, this, resolver, it) })
            is JobOutcomeWire.NotStarted -> RunOutcome.NotStarted(wire.reason)
            // A stacking result has no meaning for a master-building job.
            is JobOutcomeWire.Stack -> RunOutcome.Failed(
                describeSelf() + " answered a master-building job with a stacking result \u2014 nothing was recorded.",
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
     * [TrackResult.LostContact] with the last lines seen.
     */
    private suspend fun followJob(jobId: String, listener: LogSink, isCancelled: () -> Boolean): TrackResult {
        // Number of line and stage events already consumed; the next poll starts after them.
        var cursor = 0
        // Once a cancel request has gone through it is not sent again; a post that throws leaves
        // this false, so it is retried on the next loop.
        var cancelSent = false
        // Consecutive failed polls, reset by any successful fetch.
        var failedPolls = 0
        // Starts as "running" and changes only through State events; it goes into the lost-contact
        // message and the result.
        var lastState = "running"
        // Keeps the last 20 lines for the lost-contact message and the log tail.
        val recentLines = ArrayDeque<String>()
        val reporter = ContactWatch(listener)
        while (true) {
            if (!cancelSent && isCancelled()) {
                // Cancellation is checked before each poll, so a cancel goes out within one poll
                // interval of isCancelled turning true.
                cancelSent = runCatching { postRequest(jobId) }.isSuccess
            }
            val events: List<RemoteEvent>? = try {
                fetchEvents(jobId, cursor).also { batch ->
                    failedPolls = 0
                    // The recovery message depends on whether this batch already holds a state
                    // other than running.
                    val ended = batch.any { it is RemoteEvent.State && it.state != "running" }
                    reporter.recordRecovery(if (ended) "the job has ended there" else "the job is still running")
                }
            } catch (e: Exception) {
                checkCancellation(e)
                failedPolls++
                reporter.reason()
                // The loss is declared on the 61st consecutive failure with the default maxPolls
                // of 60. With 2,000 ms between polls, that is at least about 120 s of silence.
                if (failedPolls > maxPolls) {
                    val host = describeSelf()
                    val lastSeen = recentLines.lastOrNull()?.let { " (last seen: \"$it\")" } ?: ""
                    val message = "Lost contact with " + host + " while the job was \"" + lastState + "\"" + lastSeen +
                        " \u2014 it may still be running there; reconnect to a working peer to collect it."
                    return TrackResult.LostContact(message, recentLines.toList(), lastState)
                }
                null
            }
            if (events != null) {
                // Only Line and Stage events are counted, so State events do not advance the
                // cursor.
                var seen = 0
                for (event in events) {
                    when (event) {
                        is RemoteEvent.Line -> {
                            seen++
                            recentLines.addLast(event.text)
                            // Trimming after each line keeps the tail at 20 entries or fewer.
                            while (recentLines.size > 20) {
                                recentLines.removeFirst()
                            }
                            // Lines on the "report" channel go to the listener as warnings; every
                            // other channel is an ordinary message.
                            if (event.channel == "report") {
                                listener.onWarning(event.text)
                            } else {
                                listener.onMessage(event.text)
                            }
                        }
                        is RemoteEvent.Stage -> {
                            seen++
                            listener.onStageComplete(event.label, event.stage.toStageResult())
                        }
                        is RemoteEvent.State -> {
                            lastState = event.state
                            if (event.state != "running") {
                                // The first non-running state ends the follow at once, so events
                                // after it in the same batch are not delivered.
                                return TrackResult.Terminal(event.state, event.outcome)
                            }
                        }
                    }
                }
                cursor += seen
            }
            // The wait follows both successful and failed polls.
            delay(timeoutMillis)
        }
    }

    /**
     * Reads the job's latest state in a few quick polls; returns the first state other than "running", else the
     * last state seen (null when none was seen or a poll failed before any).
     */
    private suspend fun probeJobState(jobId: String): String? {
        var state: String? = null
        // No more than 5 polls, and fewer when maxPolls is smaller.
        val attempts = min(maxPolls, 5)
        for (attempt in 0 until attempts) {
            // Each poll starts from 0 and so reads the whole event history; a failed poll ends the
            // probe with the state found so far.
            val events = runCatching { fetchEvents(jobId, 0) }.getOrElse { return state }
            // The latest State event in the batch wins; a batch with none keeps the previous
            // state.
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
    fun toJobOutcome(
        outcome: JobOutcomeWire?,
        state: String,
        paths: List<Path>,
        root: ProjectRoot,
    ): RunOutcome {
        if (outcome == null) {
            return RunOutcome.Failed(
                "${describeSelf()} reported this job as \"$state\" with no result to read.",
                null,
                emptyList(),
                null,
            )
        }
        // Frame matching here is by light index into paths, through buildRunResultByFrame.
        return when (outcome) {
            is JobOutcomeWire.Completed ->
                RunOutcome.Completed(
                    buildRunResultByFrame(paths, this, root, outcome.result),
                    outcome.exitCode,
                )

            is JobOutcomeWire.FinishedUnparsed -> RunOutcome.FinishedUnparsed(outcome.exitCode)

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

            is JobOutcomeWire.NotStarted -> RunOutcome.NotStarted(outcome.reason)

            is JobOutcomeWire.Stack ->
                RunOutcome.Failed(
                    "${describeSelf()} answered a calibration job with a stacking result \u2014 nothing was recorded.",
                    null,
                    emptyList(),
                    null,
                )
        }
    }

    // now is the local submit time; the remaining fields come from the peer's acceptance and its
    // job record.
    private fun newRecord(accepted: SubmitResult.Accepted, now: Instant): RemoteJobReceipt =
        RemoteJobReceipt(
            accepted.jobId,
            describeSelf(),
            now,
            accepted.acceptedAt,
            accepted.record.serverStartedAt,
            accepted.record.serverFinishedAt,
            accepted.record.state,
            accepted.record.serverAppVersion,
            accepted.record.serverEngineVersion,
        )

    // Submits the job. When the answer is lost or unreadable the peer may still have taken
    // the job, so its job list is searched for it before the submit counts as unconfirmed.
    private suspend fun submitJob(
        request: JsonObject,
        fileCount: Int,
        jobId: String,
        applicationLog: LogSink,
        hook: RemoteHook,
    ): SubmitResult {
        // One watch spans the submit and the job-list search, so a silent streak carries from one
        // into the other.
        val watch = ContactWatch(applicationLog)
        val reason: String = try {
            // Accepted and Refused return directly; Malformed falls through with a reason, because
            // the peer may still have taken the job.
            when (val answer = awaitSubmitAnswer(request.toString(), fileCount, watch)) {
                is SubmitAnswer.Accepted -> {
                    watch.recordRecovery("it has accepted the job")
                    val accepted = answer.accepted
                    return SubmitResult.Accepted(accepted.jobId, accepted.record, accepted.settingsEcho, clock())
                }
                is SubmitAnswer.Refused -> {
                    watch.recordRecovery("it has refused the job")
                    // The hook is stopped only when the peer certainly did not start the job: on a
                    // refusal or an unreachable peer.
                    hook.onStop()
                    return SubmitResult.NotStarted("${describeSelf()} refused the job: ${answer.reason}", answer.busy)
                }
                is SubmitAnswer.Malformed -> {
                    watch.recordRecovery("its answer to the submit could not be read")
                    "its answer could not be read (${answer.detail})"
                }
            }
        } catch (e: Exception) {
            checkCancellation(e)
            // A connection failure means the request never reached the peer, so there is no job to
            // look for.
            if (isConnectionFailure(e)) {
                hook.onStop()
                val message = e.message ?: e::class.simpleName
                return SubmitResult.NotStarted("Could not reach ${describeSelf()}: $message.")
            }
            // Other exceptions, such as timeouts after the request was sent, leave it open whether
            // the peer took the job.
            val message = e.message ?: e::class.simpleName
            "it did not answer in time ($message)"
        }

        applicationLog.onMessage("$peerName may have started this job \u2014 checking\u2026")
        // jobId here is the request digest. The hook's ignored fields name job ids that must not
        // be taken as matches.
        val record = findJobRecord(jobId, hook.ignoredFields(), watch)
        if (record != null) {
            applicationLog.onMessage("$peerName has the job (${record.jobId}) \u2014 following it.")
            // A job found this way has no settings echo, so the settings comparison later is
            // skipped for it.
            return SubmitResult.Accepted(record.jobId, record, null, clock())
        }
        // The caller keeps the files held and returns no receipt, flagging the outcome as unknown.
        return SubmitResult.Unknown(
            "$peerName may have started this job \u2014 $reason" +
                ", and it has not listed the job since. NightFront keeps checking and collects it if it did; until then its files stay held here and are not offered for another run."
        )
    }

    // Sends the submit while a watcher runs beside it; the watcher is told the answer came
    // and is cancelled however the submit ends.
    private suspend fun awaitSubmitAnswer(body: String, fileCount: Int, watch: ContactWatch): SubmitAnswer =
        coroutineScope {
            // Set once the submit ends, whether it succeeds or throws, so the watcher stops
            // counting misses.
            val answered = AtomicBoolean(false)
            val check = launch { watchCancellation(answered, watch) }
            try {
                // fileCount is passed as the attempt number, so the request timeout grows with the
                // job. With 40 files it is 30,000 + 250 × 40 = 40,000 ms.
                postJob(body, fileCount)
            } finally {
                answered.set(true)
                // coroutineScope waits for its children, so without this cancel the scope would
                // wait through one more delay before returning.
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
        // With the defaults, that is up to 15 listings with 2,000 ms between them, about 28 s of
        // waiting plus request time.
        repeat(listAttempts) { listAttempt ->
            if (listAttempt > 0) delay(requestTimeoutMillis)
            val listing = fetchJobList()
            // A reply of any kind ends the silent streak; a thrown failure counts as another miss.
            if (listing.answered) watch.recordRecovery("looking for the job there") else watch.reason()
            // A record matches when the digest of its job equals the digest of the request sent; a
            // digest that fails to compute never matches.
            val found = listing.records?.firstOrNull { record ->
                record.jobId !in ignored &&
                    runCatching { JobDigest.digest2(record.job) }.getOrNull() == jobId
            }
            if (found != null) return found
        }
        return null
    }

    private suspend fun postJob(body: String, attempt: Int): SubmitAnswer {
        // The per-request timeout comes from backoffMillis, 30 s plus 250 ms per unit by default.
        val backoff = backoffMillis(attempt)
        val response = client.post("http://$host:$port/v1/jobs") {
            timeout { requestTimeoutMillis = backoff }
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val text = response.bodyAsText()
        // Only 202 counts as acceptance; any other status, 200 included, becomes a Refused.
        return if (response.status.value == 202) {
            runCatching { SettingsDiffer.json.decodeFromString(JobAccepted.serializer(), text) }
                .fold(
                    onSuccess = { SubmitAnswer.Accepted(it) },
                    onFailure = { SubmitAnswer.Malformed(it.message ?: text.take(200)) })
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
        // A non-2xx status throws an IllegalStateException through error(); both callers catch it
        // and keep their own receipt values.
        val response = client.get("http://$host:$port" + JobPaths.jobPath(jobId)) {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        if (response.status.value !in 200..299) {
            error("HTTP ${response.status.value} from ${JobPaths.jobPath(jobId)}")
        }
        return JobRecord.fromJson(response.bodyAsText())
    }

    /** One GET of the event page at `since`: 2xx decodes the events, anything else fails. */
    private suspend fun fetchEvents(jobId: String, since: Int): List<RemoteEvent> {
        // since is the number of line and stage events already consumed, so the peer returns only
        // later ones.
        val response = client.get("http://$host:$port" + JobPaths.eventsPath(jobId) + "?since=$since") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        if (response.status.value !in 200..299) {
            error("HTTP ${response.status.value} from ${JobPaths.eventsPath(jobId)}")
        }
        return RemoteEvent.decodeAll(response.bodyAsText())
    }

    // answered tells a peer that replied badly apart from one that could not be reached.
    internal data class Listing(
        val records: List<JobRecord>?,
        val reason: String?,
        val answered: Boolean
    )

    // The outcome of fetchJob.
    sealed interface JobLookup {
        data class Found(val record: JobRecord) : JobLookup

        data object UnknownToPeer : JobLookup

        data class Unreachable(val reason: String) : JobLookup
    }

    // The outcome of abandonJob.
    sealed interface CancelResult {
        data object Dropped : CancelResult

        data object Stopping : CancelResult

        data object UnknownToPeer : CancelResult

        data class Refused(val reason: String) : CancelResult

        data class Unreachable(val reason: String) : CancelResult
    }

    // Terminal never carries "running"; a LostContact may, and callers test for "running" to tell
    // a job that may still be going on the peer.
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

        data class LostContact(
            val reason: String,
            val logTail: List<String>,
            override val lastState: String
        ) : TrackResult
    }

    // Unknown means the peer may hold the job even though no acceptance was confirmed.
    internal sealed interface SubmitResult {
        data class Accepted(
            val jobId: String,
            val record: JobRecord,
            val settingsEcho: JsonObject?,
            val acceptedAt: Instant
        ) : SubmitResult

        data class NotStarted(
            val reason: String,
            val busy: Boolean = false
        ) : SubmitResult

        data class Unknown(val reason: String) : SubmitResult
    }

    // The peer's direct answer to the submit POST, before any job-list search.
    private sealed interface SubmitAnswer {
        data class Accepted(val accepted: JobAccepted) : SubmitAnswer

        data class Refused(
            val reason: String,
            val code: String?
        ) : SubmitAnswer {
            /**
             * Only the refusal code "busy" marks the peer as busy; the caller passes this on as
             * peerBusy.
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
    fun mapWireOutcome(
        wire: JobOutcomeWire?,
        reportedState: String,
        frames: List<Path>,
        projects: ProjectRoot,
    ): RunState {
        // Only a Stack payload succeeds here; any calibration-type payload is a failure.
        if (wire == null) {
            return RunState.Failed(
                describeSelf() + " reported this job as \"" + reportedState + "\" with no result to read.",
                emptyList(),
            )
        }
        return when (wire) {
            is JobOutcomeWire.Stack -> {
                val groups =
                    wire.execution.groups.map { execution ->
                        val masters =
                            execution.masters.map { result ->
                                val resolved = result.output?.let { projects.resolve(it.rel) }
                                // The shown path falls back to the peer's relative text when it
                                // cannot be placed, and to an empty string when there is none.
                                MasterResult(
                                    result.group,
                                    result.filter,
                                    resolved ?: result.output?.rel ?: "",
                                    result.ok && resolved != null,
                                    result.declaredFrameCount,
                                    // A saved master whose path cannot be placed locally is reported as an error.
                                    if (result.ok && resolved == null)
                                        describeSelf() + " named a master path this machine cannot place in its Projects tree"
                                    else result.error,
                                    result.declaredFromIndex,
                                    result.stackedFrameCount,
                                    result.livetimeSec,
                                )
                            }
                        // Stage results are converted in the order the peer sent them.
                        val stages = execution.stages.map { it.toStageResult() }
                        val verdicts =
                            execution.verdicts.map { verdict ->
                                val frame =
                                    frames.getOrNull(verdict.frameIndex)?.toString()
                                        ?: ("(frame #" + verdict.frameIndex + ", unknown to this client's job)")
                                // The measurement is keyed by the same frame name, including the
                                // placeholder name for an unknown index.
                                FrameVerdict(
                                    frame,
                                    verdict.group,
                                    verdict.filter,
                                    verdict.outcome,
                                    verdict.leftAt,
                                    verdict.reason,
                                    verdict.breaches.map { it.toCriterionBreach() },
                                    verdict.measurement?.toFrameMeasurement(frame),
                                    verdict.exposureSec,
                                )
                            }
                        StackGroupExecution(execution.label, masters, stages, verdicts, null)
                    }
                // The group list and the cancelled flag are both carried over from the wire
                // execution.
                RunState.Ran(StackExecution(groups, wire.execution.cancelled))
            }
            is JobOutcomeWire.NotStarted -> RunState.NotStarted(wire.reason)
            is JobOutcomeWire.Failed -> RunState.Failed(wire.reason, wire.logTail)
            is JobOutcomeWire.Completed,
            is JobOutcomeWire.FinishedUnparsed,
            is JobOutcomeWire.Cancelled ->
                RunState.Failed(
                    describeSelf() + " answered a stacking job with a calibration result \u2014 nothing was recorded.",
                    emptyList(),
                )
        }
    }

    /** A stack job as it went: its [state] on the peer and the receipt of the job, null when none was accepted. */
    data class RemoteJobResult(
        val state: RunState,
        val job: RemoteJobReceipt?,
        val peerBusy: Boolean = false,
        val outcomeUnknown: Boolean = false,
    )

    /** A master-building job as it went: its [result] and the receipt of the job, null when none was accepted. */
    data class JobRunResult(val result: RunOutcome, val receipt: RemoteJobReceipt?)

    /**
     * Translates the master build onto the peer's Projects tree, submits it and follows it to its end;
     * entry i of the result is group i's master.
     */
    fun submitJob(request: MastersRequest, log: LogSink, isCancelled: () -> Boolean): JobRunResult = runBlocking {
        /**
         * A missing root stops the run before anything is built or sent.
         */
        val root = projectRoot ?: return@runBlocking notStarted(
            "This machine has no Projects folder set (App settings › Paths), so nothing can be " +
                "translated onto $peerLabel's tree."
        )
        if (isCancelled()) return@runBlocking JobRunResult(RunOutcome.Cancelled(null), null)
        /**
         * Every local path in the run uses the placeholder, because the peer decides where files
         * go.
         */
        val run = PixInsightScriptWriter.MastersRun(request.groups, cachePath, cachePath, cachePath, request.flatIntegration)
        /**
         * The translation yields each group's output path; a Failure names the first path outside
         * the local Projects tree.
         */
        val masters = when (val built = RemoteJob.BuildMasters.createDeferred(run, request.engine, root) { it.outputPath }) {
            is Outcome.Failure -> return@runBlocking notStarted(
                "${built.key} is outside this machine's own Projects tree (App settings › Paths)."
            )
            is Outcome.Success -> built.value
        }
        val payload = SettingsDiffer.json.encodeToJsonElement(RemoteJob.serializer(), masters).jsonObject
        /**
         * Taken before the submit so the receipt records when this machine sent the job.
         */
        val submittedAt = clock()
        /**
         * The request digest is used to find the job on the peer if the submit answer is lost. The
         * no-op hook means no journal entry, no veto and no ignored ids.
         */
        val accepted = when (val started = submitJob(payload, masters.frames.size, JobDigest.digest2(masters), log, RemoteHook.noop)) {
            is SubmitResult.NotStarted -> return@runBlocking notStarted(started.reason)
            is SubmitResult.Unknown ->
                return@runBlocking JobRunResult(RunOutcome.Failed(started.reason, null, emptyList(), null), null)
            is SubmitResult.Accepted -> started
        }
        val receipt = newRecord(accepted, submittedAt)
        val verdict = followJob(accepted.jobId, log, isCancelled)
        val outcome = when (verdict) {
            is TrackResult.LostContact -> RunOutcome.Failed(verdict.reason, null, verdict.logTail, null)
            is TrackResult.Terminal -> toMastersOutcome(verdict.outcome, verdict.state, collectPathsFromOutcome(request), root)
        }
        /**
         * Unlike the other two runs, this receipt is not refreshed from the peer's job record;
         * only its state is updated.
         */
        JobRunResult(outcome, receipt.copy(state = verdict.lastState))
    }

    // The stack-job counterpart of notStarted, with no receipt.
    private fun waitingState(reason: String): RemoteJobResult =
        RemoteJobResult(RunState.NotStarted(reason), null)

    override fun executeMasters(
        request: MastersRequest,
        targets: LogSink,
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
        progress: LogSink,
        isCancelled: () -> Boolean,
        listener: RemoteHook = RemoteHook.noop,
        onGroup: (StackGroupExecution) -> Unit = {},
    ): RemoteJobResult = runBlocking {
        // A missing root stops the run before anything is built or sent.
        val root = projectRoot()
            ?: return@runBlocking waitingState(
                "This machine has no Projects folder set (App settings › Paths), so nothing can be " +
                    "translated onto $peerLabel's tree."
            )
        if (isCancelled()) {
            return@runBlocking waitingState("cancelled before it was sent to $peerLabel")
        }
        // The compatibility check runs before translation, so an impossible request never reaches
        // the peer.
        RemoteCompatibility.hardIncompatibility(request)?.let { rejection ->
            return@runBlocking waitingState(rejection)
        }
        // The order of first appearance defines the frame indices that verdicts later refer to.
        val frames = collectPathsFromJob(request)
        val stack = when (val translation = RemoteJob.Stack.createDeferred(request, root)) {
            is Outcome.Failure -> return@runBlocking waitingState(
                "${translation.key} is outside this machine's own Projects tree (App settings › Paths)."
            )
            is Outcome.Success -> translation.value
        }
        // Local frame indices must line up one-to-one with the wire frames.
        check(stack.frames.size == frames.size) {
            "RemoteJobExecutor counted ${frames.size} local frame(s) but built ${stack.frames.size} " +
                "wire frame(s) for the same groups — the two orderings have diverged; refusing rather " +
                "than mis-map a frame index."
        }
        val payload = SettingsDiffer.json.encodeToJsonElement(RemoteJob.serializer(), stack).jsonObject
        // The settings as sent, kept for comparison with the peer's echo.
        val sentSettings = payload["settings"] as? JsonObject
        val submittedAt = clock()
        // The request digest; it is both journalled and used to find the job if the submit answer
        // is lost.
        val settingsHash = JobDigest.digest2(stack)
        // A non-null answer from the hook is a veto that ends the run before anything is sent.
        listener.describe(
            PreparedDispatch(submittedAt, peerLabel, frames, settingsHash, null, stack.frames.size)
        )?.let { veto ->
            return@runBlocking waitingState(veto)
        }
        val accepted = when (val outcome = submitJob(payload, stack.frames.size, settingsHash, progress, listener)) {
            is SubmitResult.NotStarted ->
                return@runBlocking waitingState(outcome.reason).copy(peerBusy = outcome.busy)
            is SubmitResult.Unknown -> return@runBlocking RemoteJobResult(
                RunState.Failed(outcome.reason, emptyList()),
                null,
                outcomeUnknown = true,
            )
            is SubmitResult.Accepted -> outcome
        }
        val job = newRecord(accepted, submittedAt)
        // The receipt reaches the hook before the settings check, so even a cancelled job is
        // journalled.
        listener.onEvent(job)
        val effectiveSettings = accepted.settingsEcho
        // The comparison runs only when both sides are present; a job found through the list
        // search has no echo and is not compared.
        if (sentSettings != null && effectiveSettings != null) {
            val differences = SettingsDiffer.diff(sentSettings, effectiveSettings)
            if (differences.isNotEmpty()) {
                // The cancel is best effort; a failure is ignored, and the probe below shows
                // whatever state the peer reports.
                runCatching { postRequest(accepted.jobId) }
                val status = probeJobState(accepted.jobId)
                return@runBlocking RemoteJobResult(
                    RunState.NotStarted(
                        "$peerLabel would run this with different stacking settings than sent, so the job " +
                            "was cancelled: " + differences.joinToString("; ") { it.describe() }
                    ),
                    job.copy(state = status ?: job.state),
                )
            }
        }
        val polled = followJob(accepted.jobId, progress, isCancelled)
        val state: RunState = when (polled) {
            is TrackResult.LostContact -> RunState.Failed(polled.reason, polled.logTail)
            is TrackResult.Terminal -> mapWireOutcome(polled.outcome, polled.state, frames, root)
        }
        // A follow that lost contact while the job was running returns without delivering groups
        // or fetching the record.
        if (polled.lastState == "running") {
            return@runBlocking RemoteJobResult(state, job)
        }
        (state as? RunState.Ran)?.execution?.groups?.forEach(onGroup)
        // Best effort: without the record the receipt keeps its own values, except
        // serverFinishedAt, which is taken from the record even when that is null.
        val record = runCatching { fetchRecord(accepted.jobId) }.getOrNull()
        RemoteJobResult(
            state,
            job.copy(
                serverStartedAt = record?.serverStartedAt ?: job.serverStartedAt,
                serverFinishedAt = record?.serverFinishedAt,
                state = polled.lastState,
                serverAppVersion = record?.serverAppVersion ?: job.serverAppVersion,
                serverEngineVersion = record?.serverEngineVersion ?: job.serverEngineVersion,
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
        journal: RemoteHook,
        transport: LogSink,
    ): suspend CoroutineScope.() -> RemoteDispatch = dispatch@{
        // Photometry requests are refused before any other check.
        if (request.photometry) {
            return@dispatch newRun("Calibrate for photometry runs on this machine only.")
        }
        val root = projectRoot ?: return@dispatch newRun(
            "This machine has no Projects folder set (App settings › Paths), so nothing can be " +
                "translated onto ${describeSelf()}'s tree.",
        )
        // This check comes before cosmetic verification and deck checks, so a cancelled request
        // does no further work.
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
                CalibrationResult.from(source.settings, request.engine)
            is CosmeticSource.Transported ->
                CalibrationResult.from(
                    source.settings,
                    source.defects,
                    source.defectMapSha256,
                    request.engine,
                )
        }
        val cosmeticReady = when (verified) {
            is CalibrationResult.Refused -> return@dispatch newRun(verified.message)
            is CalibrationResult.Ready -> verified
        }

        // A deck the peer could never honour must not be shipped to it.
        NightFrontCalibration.refusalMessage(request.jobs, request.levelGate, jobStore)?.let {
            return@dispatch newRun(it)
        }

        // Lights are deduplicated in first-seen order, and that order fixes the frame indices the
        // peer reports back.
        val localFrames = collectPathsFromList(request.jobs)
        // A light missing from disk stops the dispatch before anything is built.
        describeProblem(localFrames)?.let { return@dispatch newRun(it) }

        val run = CalibrationRun(
            jobs = request.jobs,
            stagingDirectory = cachePath,
            resultPath = cachePath,
            cosmetic = cosmeticReady.cosmetic,
            photometry = request.photometry,
            integerResample = request.integerResample,
        )
        // Each job's output directory comes from LocalJobExecutor.jobDirFor under the request's
        // output root and is translated onto the peer's tree.
        val calibrate = when (val built = RemoteJob.Calibrate.createDeferred(
            run,
            request.engine,
            root,
            cosmeticReady.defectMapSha256,
        ) { job: CalibrationJob -> LocalJobExecutor.jobDirFor(request.outputRoot, job) }) {
            is Outcome.Failure ->
                return@dispatch newRun("${built.key} is outside this machine's own Projects tree (App settings › Paths).")
            is Outcome.Success -> built.value
        }
        check(calibrate.frames.size == localFrames.size) {
            "RemoteJobExecutor counted ${localFrames.size} local light(s) but built " +
                "${calibrate.frames.size} wire frame(s) for the same jobs — the two orderings have " +
                "diverged; refusing rather than mis-map a frame index."
        }

        val encoded = SettingsDiffer.json.encodeToJsonElement(RemoteJob.serializer(), calibrate).jsonObject
        // The cosmetic settings sit under cosmetic.settings in the encoded job; a missing or
        // non-object value skips the comparison later.
        val sentSettings = (encoded["cosmetic"] as? JsonObject)?.get("settings") as? JsonObject
        val startedAt = clock()
        // Built before the submit so it can be journalled now and attached to a completed result
        // later.
        val cosmeticRecord = CosmeticRunRecord.create(cosmeticReady, request.engine, request.jobs)
        val requestDigest = JobDigest.digest2(calibrate)

        // Before anything is staged, the intent is journalled; a refusal ends the dispatch here.
        journal.describe(
            PreparedDispatch(
                startedAt,
                describeSelf(),
                localFrames,
                requestDigest,
                cosmeticRecord,
                calibrate.frames.size,
            ),
        )?.let { return@dispatch newRun(it) }

        // The journal hook supplies the ignored job ids for the list search and is stopped on a
        // certain refusal.
        val started = submitJob(encoded, calibrate.frames.size, requestDigest, transport, journal)
        val accepted = when (started) {
            is SubmitResult.NotStarted ->
                return@dispatch newRun(started.reason).copy(peerBusy = started.busy)
            is SubmitResult.Unknown -> return@dispatch RemoteDispatch(
                CalibrateResult(RunOutcome.Failed(started.reason, null, emptyList(), null), null, null),
                null,
                outcomeUnknown = true,
            )
            is SubmitResult.Accepted -> started
        }
        val receipt = newRecord(accepted, startedAt)
        // The receipt is journalled before the settings check, so a cancelled job is recorded too.
        journal.onEvent(receipt)

        // The peer would run other cosmetic settings than were sent: cancel the job and say why.
        val executedSettings = accepted.settingsEcho
        if (sentSettings != null && executedSettings != null) {
            val mismatches = SettingsDiffer.diff(sentSettings, executedSettings)
            if (mismatches.isNotEmpty()) {
                // The cancel is best effort, and the probed state, when one is found, goes into
                // the receipt.
                runCatching { postRequest(accepted.jobId) }
                val status = probeJobState(accepted.jobId)
                val refused = CalibrateResult(
                    RunOutcome.NotStarted(
                        describeSelf() +
                            " would run this with different cosmetic-correction settings than sent, so the job was cancelled: " +
                            mismatches.joinToString("; ") { it.describe() },
                    ),
                    null,
                    null,
                )
                return@dispatch RemoteDispatch(refused, receipt.copy(state = status ?: receipt.state))
            }
        }

        // Wait for a verdict and read the master.
        val verdict = followJob(accepted.jobId, transport, isCancelled)
        val mapped: CalibrateResult = when (verdict) {
            is TrackResult.LostContact -> CalibrateResult(
                RunOutcome.Failed(verdict.reason, null, verdict.logTail, null),
                null,
                null,
            )
            is TrackResult.Terminal -> CalibrateResult(
                toJobOutcome(
                    outcome = verdict.outcome,
                    state = verdict.state,
                    paths = localFrames,
                    root = root,
                ),
                null,
                null,
            )
        }

        // "running" here can only come from a lost contact, so the receipt is returned
        // unrefreshed.
        val status = verdict.lastState
        if (status == "running") {
            return@dispatch RemoteDispatch(mapped, receipt)
        }

        // Best effort: without the peer's job record the receipt keeps its own values.
        val jobRecord = runCatching { fetchRecord(accepted.jobId) }.getOrNull()
        val outcome = mapped.outcome
        // Only a completed result carries the cosmetic record; failed, cancelled and other
        // outcomes are returned as mapped.
        val result = if (outcome is RunOutcome.Completed) {
            mapped.copy(outcome = outcome.copy(result = outcome.result.copy(cosmetic = cosmeticRecord)))
        } else {
            mapped
        }
        RemoteDispatch(
            result,
            receipt.copy(
                serverStartedAt = jobRecord?.serverStartedAt ?: receipt.serverStartedAt,
                serverFinishedAt = jobRecord?.serverFinishedAt,
                state = status,
                serverAppVersion = jobRecord?.serverAppVersion ?: receipt.serverAppVersion,
                serverEngineVersion = jobRecord?.serverEngineVersion ?: receipt.serverEngineVersion,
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
            // The time is shown in the given zone, for example "peer:7000 unreachable since 21:47
            // — still waiting; the job may be running there".
            return s1 + " unreachable since " + timeFormatter.format(instant.atZone(id) as TemporalAccessor) + " — still waiting; the job may be running there"
        }

        /** Milliseconds to wait before retry attempt [i1]: 30 s plus 250 ms per
         * attempt, negative attempts counting as 0. */
        fun submitTimeoutMillis(i1: Int): Long {
            // With 40 files the timeout is 40,000 ms; an attempt of -3 gives 30,000 ms.
            return 30000L + 250L * i1.coerceAtLeast(0)
        }

        /** Twice [submitTimeoutMillis]. */
        fun doubleBackoffMillis(i1: Int): Long {
            // Attempt 0 gives 60,000 ms, and attempt 40 gives 80,000 ms.
            return 2 * submitTimeoutMillis(i1)
        }

        /** Walks [e1]'s cause chain, at most 8 links, looking for any
         * connection-failure exception type. */
        fun isConnectionFailure(e1: Throwable): Boolean {
            // The sequence stops at a null cause, and take(8) also ends a chain that loops back on
            // itself.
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
            // The LinkedHashSet drops repeat lights while keeping first-seen order;
            // calibrateOnPeer checks this count against the wire frames.
            val set = LinkedHashSet<Path>()
            for (b1 in list) {
                for (path in b1.lights) {
                    set.add(path)
                }
            }
            return set.toList()
        }

        /** Paths of every frame in the groups of [d1], deduplicated, in first-seen order. */
        fun collectPathsFromJob(d1: StackRunRequest): List<Path> {
            val set = LinkedHashSet<Path>()
            for (fo1 in d1.groups) {
                // Every frame of each planned group is collected, and a frame shared by two groups
                // keeps its first position.
                for (m1 in fo1.planned.group.allFrames) {
                    set.add(m1.path)
                }
            }
            return set.toList()
        }

        /** The path of every group in [o1], in order. */
        fun collectPathsFromOutcome(o1: MastersRequest): List<Path> {
            // There is no deduplication here, so index i always stays group i.
            val collection = ArrayList<Path>()
            for (a1 in o1.groups) {
                collection.add(a1.outputPath)
            }
            return collection
        }
    }
}

/** What a stack run asks for that a peer can never do. */
internal object RemoteCompatibility {
    /**
     * The reason [request] cannot run on a peer, or null when it can: a frame-selection gate asks
     * this machine's user during the run, which a peer has no way to do.
     */
    fun hardIncompatibility(request: StackRunRequest): String? =
        if (request.frameSelectionGate != null) {
            "Frame selection that asks before stacking runs on this machine only."
        } else {
            null
        }
}
