package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.FrameResult
import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.RunResult
import com.taldarix.nightfront.processing.StackRunRequest
import com.taldarix.nightfront.processing.FrameLoader
import com.taldarix.nightfront.remote.JobEvent
import com.taldarix.nightfront.processing.CalibrationJob
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAccessor
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive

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
    private val timeoutMillis: Long,
    private val delay: suspend (Long) -> Unit,
    private val clock: () -> Instant,
    private val clientId: String,
    private val backoffMillis: (attempt: Int) -> Long = { attempt -> Companion.backoffMillis(attempt) },
    private val retryLimit: Int,
    private val zone: ZoneId,
    private val retryDelayMillis: Long,
    private val jobStore: FrameLoader?
) : RunExecutor {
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

    // --- Result reconstruction ----------------------------------------------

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

    companion object {
        /** Formats the time shown in the unreachable message. */
        private lateinit var timeFormatter: DateTimeFormatter

        private lateinit var cachePath: Path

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
