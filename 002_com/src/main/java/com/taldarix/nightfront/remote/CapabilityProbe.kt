/*
 * Asks a remote server at host:port for its capabilities over plain HTTP with a bearer token, and
 * returns every outcome as a ProbeResult instead of throwing. A 2xx body decodes to Ok, or to
 * Malformed if decoding fails. Any other status becomes Refused. Transport errors become
 * Unreachable. Callers may pass a shared client to reuse; otherwise one is created for the call
 * and closed in the finally block.
 */
package com.taldarix.nightfront.remote

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException

object CapabilityProbe {
    /**
     * Request, connect and socket timeouts are all 4 seconds, so a silent host ends up as
     * Unreachable instead of hanging the caller.
     */
    fun createClient(): HttpClient = HttpClient(CIO) {
        install(HttpTimeout) {
            requestTimeoutMillis = 4_000
            connectTimeoutMillis = 4_000
            socketTimeoutMillis = 4_000
        }
    }

    suspend fun fetchCapabilities(
        host: String,
        port: Int,
        token: String,
        client: HttpClient? = null,
    ): ProbeResult {
        val httpClient = client ?: createClient()
        return try {
            val statement = httpClient.prepareRequest {
                url("http://$host:$port/v1/capabilities")
                header(HttpHeaders.Authorization, "Bearer $token")
                method = HttpMethod.Get
            }
            val response = statement.execute()
            // Read the raw body and classify it by hand.
            val body = response.bodyAsText()
            val status = response.status.value
            if (status in 200..299) {
                runCatching { CapabilityReport.decode(body) }.fold(
                    onSuccess = { ProbeResult.Ok(it) },
                    onFailure = { ProbeResult.Malformed(it.message ?: it::class.simpleName ?: "could not be read") },
                )
            } else {
                val refusal =
                    runCatching { SettingsDiffer.json.decodeFromString(ServerRefusal.serializer(), body) }
                        .getOrNull()
                // If the refusal body is not a ServerRefusal, a fallback with code "internal"
                // keeps the first 200 characters; for example, a 503 HTML page becomes
                // Refused(503, internal, its opening markup).
                ProbeResult.Refused(response.status.value, refusal ?: ServerRefusal("internal", body.take(200)))
            }
        } catch (c: CancellationException) {
            // Rethrown first so that cancelling the calling coroutine stops the probe instead of
            // being reported as Unreachable.
            throw c
        } catch (e: Exception) {
            // Any failure to get an answer becomes one plain reason.
            ProbeResult.Unreachable(e.message ?: e::class.simpleName ?: "no answer")
        } finally {
            // Only close a client this call created itself.
            if (client == null) httpClient.close()
        }
    }
}
