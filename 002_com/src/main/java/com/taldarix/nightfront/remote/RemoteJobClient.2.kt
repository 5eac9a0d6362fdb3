package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.FrameLevelStore
import com.taldarix.nightfront.processing.FrameLoader
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Every public call runs through runBlocking, so it holds the calling thread until the server
 * answers or the call fails.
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

    // Parsed on the first read of projectRoot, not at construction; if parsing throws, the next
    // read tries again.
    private val lazyClient: ProjectRoot by lazy { parseProjectPath() }

    private fun parseProjectPath(): ProjectRoot {
        return ProjectRoot.parse(projectPath)
    }

    val projectRoot: ProjectRoot get() = lazyClient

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

    companion object {
        private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        // Placeholder path: a remote job has no local one.
        private val cachePath = Path.of("(unused — remote job)")
    }
}
