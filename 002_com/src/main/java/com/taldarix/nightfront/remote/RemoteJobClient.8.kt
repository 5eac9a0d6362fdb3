package com.taldarix.nightfront.remote

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

class RemoteJobClient(
    private val host: String,
    private val port: Int,
    private val token: String,
    private val clientId: String,
    private val timeoutMillis: Long,
    internal val backoffMillis: (Int) -> Long,
    private val delay: suspend (Long) -> Unit,
    engine: HttpClientEngine?,
) : RunExecutor {
    private val client: HttpClient =
        if (engine != null) HttpClient(engine) else HttpClient()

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
    private suspend fun fetchJob(jobId: String): JobRecord {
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
}
