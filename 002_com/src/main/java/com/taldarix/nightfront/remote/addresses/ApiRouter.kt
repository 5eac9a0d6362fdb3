package com.taldarix.nightfront.remote.addresses

import com.taldarix.nightfront.remote.CapabilityReport
import com.taldarix.nightfront.remote.JobAccepted
import com.taldarix.nightfront.remote.JobRecord
import com.taldarix.nightfront.remote.JobRecordList
import com.taldarix.nightfront.remote.RemoteEvent
import com.taldarix.nightfront.remote.ServerRefusal
import com.taldarix.nightfront.remote.SettingsDiffer
import java.security.MessageDigest
import kotlinx.serialization.KSerializer

/**
 * Routes a request to the [JobManager] operation it means. Every non-2xx answer carries a [ServerRefusal] body, and
 * an unexpected failure comes back as a 500 refusal rather than a throw.
 */
class ApiRouter(
    /** the job operations requests are routed to */
    private val jobManager: JobManager,
    /** the server's token; compared against the Authorization header in constant time */
    token: String
) {

    /** what the Authorization header must equal, built once */
    private val tokenBytes: ByteArray = "Bearer $token".toByteArray(Charsets.UTF_8)

    /** Runs the request and turns an unexpected failure into a 500 refusal body. */
    fun handle(r: ApiRequest): ApiResponse = try {
        // Only Exception is caught; an Error still propagates. A null message falls back to the
        // exception's class name.
        this.route(r)
    } catch (t: Exception) {
        Refusals.refuse(
            500,
            "internal",
            "The server failed handling the request: ${t.message ?: t::class.simpleName}"
        )
    }

    /** Checks the token first, then the path, then the method. */
    private fun route(r: ApiRequest): ApiResponse {
        // The token is checked before any path matching, so an unauthorized request gets 401 even
        // for an unknown route or a wrong method.
        if (!this.tokenMatches(r.authorization)) {
            return Refusals.refuse(
                401,
                "unauthorized",
                "This processing server needs its token — copy it from the server's App settings › Server."
            )
        }
        // Trailing slashes are dropped so "/v1/jobs/" routes like "/v1/jobs" and "/v1/jobs/abc/"
        // like "/v1/jobs/abc".
        val path = r.path.trimEnd('/')

        if (path == "/v1/capabilities") {
            return if (r.method == "GET") this.respond(200, CapabilityReport.serializer(), this.jobManager.describeCapabilities())
            else this.methodNotAllowed(r)
        }
        if (path == "/v1/jobs") {
            return if (r.method == "POST") {
                // Acceptance answers 202; a refusal carries its own status.
                when (val s = this.jobManager.submit(r.body)) {
                    is JobManager.SubmitResult.Accepted -> this.respond(202, JobAccepted.serializer(), s.response)
                    is JobManager.SubmitResult.Refused -> this.respond(s.status, ServerRefusal.serializer(), s.refusal)
                }
            } else if (r.method == "GET") this.respond(
                200,
                JobRecordList.serializer(),
                JobRecordList(this.jobManager.getRecords())
            )
            else this.methodNotAllowed(r)
        }
        if (!path.startsWith("/v1/jobs/")) return this.unknownRoute(r)
        // "/v1/jobs/abc/events" gives ["abc", "events"]; three or more segments, or an unknown
        // second segment, reach the unknownRoute branch.
        val rest = path.removePrefix("/v1/jobs/").split('/')
        val jobId = rest[0]

        return when {
            // a job's full record, or its acknowledgement DELETE
            rest.size == 1 -> when (r.method) {
                "GET" -> {
                    this.jobManager.getRecord(jobId)?.let { this.respond(200, JobRecord.serializer(), it) } ?: this.unknownJob(
                        jobId
                    )
                }

                // DELETE acknowledges a finished job: 204 once done, 409 while still running, 404 when unknown,
                // 500 on failure.
                "DELETE" -> when (val result = this.jobManager.checkJob(jobId)) {
                    // Success bodies are not ServerRefusal: 204 is empty and the 202s carry "{}".
                    JobManager.PollResult.Done -> ApiResponse(204, "")
                    JobManager.PollResult.StillRunning -> Refusals.refuse(
                        409, "still-running",
                        "Job $jobId is still running; cancel it, or wait for it to finish, before acknowledging it."
                    )

                    JobManager.PollResult.Unknown -> this.unknownJob(jobId)
                    is JobManager.PollResult.Failed -> Refusals.refuse(500, "internal", result.reason)
                }

                else -> this.methodNotAllowed(r)
            }

            // Only a running job may be cancelled: 202 once requested, 409 once the job has already finished, 404 for
            // an unknown job.
            rest.size == 2 && rest[1] == "cancel" -> {
                if (r.method == "POST") when (this.jobManager.requestCancel(jobId)) {
                    JobManager.CancelOutcome.REQUESTED -> ApiResponse(202, "{}")
                    JobManager.CancelOutcome.NOT_RUNNING -> Refusals.refuse(
                        409, "not-running",
                        "Job $jobId has already finished; there is nothing to cancel."
                    )

                    JobManager.CancelOutcome.UNKNOWN -> this.unknownJob(jobId)
                }
                else this.methodNotAllowed(r)
            }

            // The job's events after the client's cursor.
            rest.size == 2 && rest[1] == "events" -> if (r.method == "GET") this.eventsSince(
                jobId,
                r.query
            ) else this.methodNotAllowed(r)

            // Abandoning answers 204 once the job is dropped, 202 while it is still stopping, 404 when unknown,
            // 500 on failure.
            rest.size == 2 && rest[1] == "abandon" -> if (r.method == "POST") {
                when (val outcome = this.jobManager.forget(jobId)) {
                    JobManager.ForgetResult.Dropped -> ApiResponse(204, "")
                    JobManager.ForgetResult.Stopping -> ApiResponse(202, "{}")
                    JobManager.ForgetResult.Unknown -> this.unknownJob(jobId)
                    is JobManager.ForgetResult.Failed -> Refusals.refuse(500, "internal", outcome.reason)
                }
            } else this.methodNotAllowed(r)

            else -> this.unknownRoute(r)
        }
    }

    /** GET /v1/jobs/{id}/events?since=N — the events after cursor N. */
    private fun eventsSince(jobId: String, query: String?): ApiResponse {
        // The cursor is validated before the job is looked up, so a malformed cursor on an unknown
        // job answers 400, not 404.
        val since = this.parseSince(query) ?: return Refusals.refuse(
            400, "malformed",
            "The 'since' query parameter must be a whole number of zero or more."
        )
        // A null from eventsSince means the job is unknown.
        val events = this.jobManager.eventsSince(jobId, since) ?: return this.unknownJob(jobId)
        return ApiResponse(200, RemoteEvent.encodeAll(events))
    }

    /** since defaults to 0; non-negative only. Returns null for a malformed value (caller answers 400). */
    private fun parseSince(query: String?): Int? {
        if (query.isNullOrEmpty()) return 0
        // The first "since" pair wins: "a=1&since=5&since=7" gives 5, and a bare "since" with no
        // '=' gives the default 0.
        val value = query.split('&')
            .map { it.split('=', limit = 2) }
            .firstOrNull { it.getOrNull(0) == "since" }
            ?.getOrNull(1) ?: return 0
        // "since=" and values beyond Int range such as "since=99999999999" fail toIntOrNull and
        // answer 400, as do negatives.
        val n = value.toIntOrNull() ?: return null
        return if (n >= 0) n else null
    }

    /** Compares the Authorization header with the expected value in constant time. */
    private fun tokenMatches(presented: String?): Boolean {
        // The header must equal "Bearer <token>" byte for byte; a different scheme case, extra
        // spaces or a missing header are all refused.
        if (presented == null) return false
        val expected = this.tokenBytes
        val actual = presented.toByteArray(Charsets.UTF_8)
        return MessageDigest.isEqual(expected, actual)
    }

    private fun unknownJob(jobId: String): ApiResponse = Refusals.refuse(
        404, "unknown-job",
        "This server has no job $jobId — it was acknowledged already, or never sent here."
    )

    private fun unknownRoute(r: ApiRequest): ApiResponse = Refusals.refuse(
        404,
        "unknown-route",
        "This server has no route ${r.path} — client and server may be different versions of NightFront."
    )

    private fun methodNotAllowed(r: ApiRequest): ApiResponse = Refusals.refuse(
        405,
        "method-not-allowed",
        "${r.path} does not accept ${r.method}."
    )

    /**
     * Payloads use the same SettingsDiffer.json encoder as refusals, so every body shares one JSON
     * format.
     */
    private fun <T> respond(status: Int, ser: KSerializer<T>, value: T): ApiResponse = ApiResponse(
        status, SettingsDiffer.json.encodeToString(ser, value)
    )

    /**
     * Naming the companion Refusals lets other code build refusals, such as tooLarge, without an
     * ApiRouter.
     */
    companion object Refusals {
        /** Refusal helpers — each yields a serialized [ServerRefusal] body with the given status. */
        fun refuse(status: Int, error: String, reason: String): ApiResponse = ApiResponse(
            status,
            SettingsDiffer.json.encodeToString(
                ServerRefusal.serializer(),
                ServerRefusal(code = error, reason = reason)
            )
        )

        /** 413: the request is larger than the server accepts. */
        fun tooLarge(): ApiResponse =
            refuse(413, "too-large", "The request is larger than this server accepts (33554432 bytes).")
    }
}
