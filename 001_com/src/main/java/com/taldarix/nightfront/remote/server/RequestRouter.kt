/*
 * Authenticates each request by its Authorization header, then dispatches on the trimmed path and
 * the HTTP method to the matching RemoteServer call. Results are serialized with RemoteJson into a
 * ServerResponse. Paths under /v1/jobs/ are split into an id and an optional action segment by
 * routeJob. Every error body is built by the ResponseFactory companion, and handle wraps the whole
 * dispatch so that a thrown Exception still yields a 500 refusal.
 */
package com.taldarix.nightfront.remote.server

import com.taldarix.nightfront.remote.CapabilityReport
import com.taldarix.nightfront.remote.JobAccepted
import com.taldarix.nightfront.remote.JobRecord
import com.taldarix.nightfront.remote.JobRecordList
import com.taldarix.nightfront.remote.RemoteEvent
import com.taldarix.nightfront.remote.RemoteJson
import com.taldarix.nightfront.remote.ServerRefusal
import kotlinx.serialization.KSerializer
import java.security.MessageDigest

/**
 * Maps an [HttpRequest] to a [ServerResponse], after checking its bearer token.
 *
 * Every refusal comes back as a [ServerRefusal] document with its status; an exception
 * thrown anywhere below becomes `internal` (500) rather than a dropped connection.
 */
class RequestRouter(
    private val jobs: RemoteServer,
    token: String,
) {
    /**
     * Built once from the token, so a header matches only as the exact text "Bearer " followed by
     * the token, with the same case and a single space.
     */
    private val expectedToken = "Bearer $token".toByteArray(Charsets.UTF_8)

    /**
     * Only Exception is caught, so Errors still propagate. An exception with a null message is
     * reported by its simple class name.
     */
    fun handle(request: HttpRequest): ServerResponse =
        try {
            route(request)
        } catch (exception: Exception) {
            ResponseFactory.refusal(
                500,
                "internal",
                "The server failed handling the request: ${exception.message ?: exception::class.simpleName}",
            )
        }

    private fun route(request: HttpRequest): ServerResponse {
        // The token is checked before any path or method test, so an unauthenticated request gets
        // 401 even for an unknown route or a wrong method.
        if (!tokenMatches(request.authorization)) {
            return ResponseFactory.refusal(
                401,
                "unauthorized",
                "This processing server needs its token — copy it from the server's App settings › Server.",
            )
        }

        // trimEnd removes every trailing slash, so "/v1/jobs/" and "/v1/jobs//" both route as
        // "/v1/jobs".
        val path = request.path.trimEnd('/')
        return when {
            path == "/v1/capabilities" ->
                if (request.method == "GET") {
                    jsonResponse(200, CapabilityReport.serializer(), jobs.capabilities())
                } else {
                    methodNotAllowed(request)
                }

            path == "/v1/jobs" ->
                if (request.method == "POST") {
                    // The 202 and the refusal status both come from the submit result; the router
                    // adds no status of its own here.
                    when (val result = jobs.submit(request.body)) {
                        is RemoteServer.SubmitResult.Accepted ->
                            jsonResponse(202, JobAccepted.serializer(), result.value)
                        is RemoteServer.SubmitResult.Refused ->
                            jsonResponse(result.status, ServerRefusal.serializer(), result.refusal)
                    }
                } else if (request.method == "GET") {
                    jsonResponse(
                        200,
                        JobRecordList.serializer(),
                        JobRecordList(jobs.listJobs()),
                    )
                } else {
                    methodNotAllowed(request)
                }

            // Because trailing slashes were already trimmed, the id part passed on is never empty
            // and never ends in a slash.
            path.startsWith("/v1/jobs/") -> routeJob(request, path.removePrefix("/v1/jobs/"))

            else -> unknownRoute(request)
        }
    }

    /** Everything under `/v1/jobs/{id}` — the job's record and DELETE, abandon, cancel, and its event stream. */
    private fun routeJob(
        request: HttpRequest,
        rest: String,
    ): ServerResponse {
        // For example, "abc" gives ["abc"] and "abc/cancel" gives ["abc", "cancel"]. Any other
        // shape, such as "abc/cancel/x" or "abc//events", reaches unknownRoute at the end.
        val segments = rest.split('/')
        val id = segments[0]

        if (segments.size == 1) {
            return when (request.method) {
                "GET" ->
                    jobs.job(id)?.let { jsonResponse(200, JobRecord.serializer(), it) }
                        ?: unknownJob(id)
                "DELETE" ->
                    when (val result = jobs.acknowledge(id)) {
                        // Acknowledged answers 204 with an empty body, while a job that is still
                        // running gets 409 rather than being removed.
                        RemoteServer.DeleteResult.Acknowledged ->
                            ServerResponse(204, "")
                        RemoteServer.DeleteResult.StillRunning ->
                            ResponseFactory.refusal(
                                409,
                                "still-running",
                                "Job $id is still running; cancel it, or wait for it to finish, before acknowledging it.",
                            )
                        RemoteServer.DeleteResult.Unknown -> unknownJob(id)
                        is RemoteServer.DeleteResult.Failed ->
                            ResponseFactory.refusal(500, "internal", result.message)
                    }
                else -> methodNotAllowed(request)
            }
        }

        if (segments.size == 2 && segments[1] == "abandon") {
            return if (request.method == "POST") {
                when (val result = jobs.abandon(id)) {
                    // Abandoned means the job is already dealt with, so the answer is 204.
                    // Requested means abandoning is still pending, so the answer is 202 with an
                    // empty JSON object.
                    RemoteServer.AbandonResult.Abandoned -> ServerResponse(204, "")
                    RemoteServer.AbandonResult.Requested -> ServerResponse(202, "{}")
                    RemoteServer.AbandonResult.Unknown -> unknownJob(id)
                    is RemoteServer.AbandonResult.Failed ->
                        ResponseFactory.refusal(500, "internal", result.message)
                }
            } else {
                methodNotAllowed(request)
            }
        }

        if (segments.size == 2 && segments[1] == "cancel") {
            return if (request.method == "POST") {
                when (jobs.cancel(id)) {
                    // A cancel is only requested here, so the answer is 202 and the client must
                    // watch the job to see it stop.
                    RemoteServer.CancelResult.REQUESTED -> ServerResponse(202, "{}")
                    RemoteServer.CancelResult.NOT_RUNNING ->
                        ResponseFactory.refusal(
                            409,
                            "not-running",
                            "Job $id has already finished; there is nothing to cancel.",
                        )
                    RemoteServer.CancelResult.UNKNOWN -> unknownJob(id)
                }
            } else {
                methodNotAllowed(request)
            }
        }

        if (segments.size == 2 && segments[1] == "events") {
            return if (request.method == "GET") {
                streamEvents(id, request.query)
            } else {
                methodNotAllowed(request)
            }
        }

        return unknownRoute(request)
    }

    /** Answers `GET /v1/jobs/{id}/events?since=N` with the job's events for that cursor. */
    private fun streamEvents(
        id: String,
        query: String?,
    ): ServerResponse {
        val since = parseSince(query)
        // since is validated before the job is looked up, so a malformed cursor on an unknown job
        // gives 400, not 404.
        if (since == null) {
            return ResponseFactory.refusal(
                400,
                "malformed",
                "The 'since' query parameter must be a whole number of zero or more.",
            )
        }

        // A null from events means the job is unknown. An empty list is still a 200.
        val events = jobs.events(id, since) ?: return unknownJob(id)
        // The whole event list for the cursor is encoded in a single body by RemoteEvent.fromList.
        return ServerResponse(200, RemoteEvent.fromList(events))
    }

    /** A missing `since` means 0; a non-numeric or negative one gives null. */
    private fun parseSince(query: String?): Int? {
        if (query.isNullOrEmpty()) {
            return 0
        }

        // Only the first "since" pair counts, and no URL decoding is applied. For example,
        // "a=1&since=5" gives 5, a bare "since" with no '=' gives 0, and "since=-1" or "since=x"
        // gives null, which the caller turns into 400.
        val value = query.split('&').map { it.split('=', limit = 2) }
            .firstOrNull { it.getOrNull(0) == "since" }
            ?.getOrNull(1)
            ?: return 0

        return value.toIntOrNull()?.takeIf { it >= 0 }
    }

    /** Compares the presented header against the expected one without an early exit. */
    private fun tokenMatches(header: String?): Boolean {
        if (header == null) {
            return false
        }

        // The header is encoded as UTF-8 bytes, the same as expectedToken, so a header of a
        // different length simply compares unequal.
        return MessageDigest.isEqual(expectedToken, header.toByteArray(Charsets.UTF_8))
    }

    private fun unknownJob(id: String): ServerResponse =
        ResponseFactory.refusal(
            404,
            "unknown-job",
            "This server has no job $id — it was acknowledged already, or never sent here.",
        )

    /**
     * The echoed path is the raw request path, before trailing slashes were trimmed.
     */
    private fun unknownRoute(request: HttpRequest): ServerResponse =
        ResponseFactory.refusal(
            404,
            "unknown-route",
            "This server has no route ${request.path} — client and server may be different versions of NightFront.",
        )

    private fun methodNotAllowed(request: HttpRequest): ServerResponse =
        ResponseFactory.refusal(
            405,
            "method-not-allowed",
            "${request.path} does not accept ${request.method}.",
        )

    /**
     * Each call fetches RemoteJson.format() afresh rather than holding a format instance in the
     * router.
     */
    private fun <T> jsonResponse(
        status: Int,
        serializer: KSerializer<T>,
        value: T,
    ): ServerResponse = ServerResponse(status, RemoteJson.format().encodeToString(serializer, value))

    /**
     * Builds [ServerRefusal] responses, including the one for a request larger than the
     * server accepts.
     */
    companion object ResponseFactory {
        // The byte count in this message is literal text. It is not derived from any constant
        // here, so it has to be kept in step with the enforced limit by hand.
        fun tooLarge(): ServerResponse =
            refusal(
                413,
                "too-large",
                "The request is larger than this server accepts (33554432 bytes).",
            )

        // Every error response shares this body shape, a ServerRefusal with a stable
        // machine-readable code and a human message, so clients can branch on the code alone.
        fun refusal(
            status: Int,
            code: String,
            message: String,
        ): ServerResponse =
            ServerResponse(
                status = status,
                body = RemoteJson.format().encodeToString(
                    ServerRefusal.serializer(),
                    ServerRefusal(code = code, message = message),
                ),
            )
    }
}
