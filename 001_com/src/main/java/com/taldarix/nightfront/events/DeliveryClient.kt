/*
 * Builds the CIO HTTP client used for notifications and turns send attempts into SendResult
 * values. deliver runs a send block and maps any thrown exception other than cancellation to a
 * Transport result, taking its kind from classify and its detail from ErrorFormatter.
 * deliverWithRetry asks delayOf whether to wait and run the block once more, and reports whether
 * it did. describeFailure then builds redacted text for a Transport failure.
 */
package com.taldarix.nightfront.events

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

object DeliveryClient {

    fun createClient(): HttpClient {
        // Setting this JVM property to true, in any case and with surrounding spaces, makes every
        // createClient call fail before a client is built.
        if (System.getProperty("nightfront.notify.disabled")?.trim()?.lowercase() == "true") {
            throw IllegalStateException(
                "notifications are disabled in this JVM (nightfront.notify.disabled)")
        }
        return buildClient()
    }

    private fun buildClient(): HttpClient = HttpClient(CIO) { configureClient() }

    fun classify(cause: Throwable): FailureKind {
        var current: Throwable? = cause
        var steps = 0
        // Walks at most 8 links of the cause chain and stops early on a cause that points to
        // itself. For example, an IOException wrapping a ConnectException yields CONNECT on the
        // second step.
        while (current != null && steps++ < 8) {
            val typed = when (current) {
                is ConnectTimeoutException,
                is ConnectException,
                is UnknownHostException,
                is NoRouteToHostException,
                is UnresolvedAddressException -> FailureKind.CONNECT
                is HttpRequestTimeoutException -> FailureKind.TIMEOUT
                is SocketTimeoutException ->
                    if (current.message?.contains("connect timed out",
                            ignoreCase = true) == true) FailureKind.CONNECT
                    else FailureKind.TIMEOUT
                is TimeoutException -> FailureKind.TIMEOUT
                else -> null
            }
            if (typed != null) return typed
            val next = current.cause
            current = if (next === current) null else next
        }
        // Anything not recognised within those steps, including a chain longer than 8, counts as a
        // general network failure.
        return FailureKind.NETWORK
    }

    // Exceptions from the block come back as SendResult.Transport.
    // Cancellation is re-thrown so that a coroutine cancel does not turn
    // into a network error.
    suspend fun deliver(request: SecretRedactor,
                        block: suspend () -> SendResult): SendResult =
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (cause: Exception) {
            SendResult.Transport(classify(cause),
                ErrorFormatter.describe(cause, request))
        }

    suspend fun deliverWithRetry(
        sendDelay: suspend (Long) -> Unit,
        delayOf: (SendResult) -> Long? = ::defaultRetryDelay,
        block: suspend () -> SendResult,
    ): Exchanged {
        val first = block()
        // A null delay returns the first result untouched. Otherwise the block runs exactly once
        // more and its result replaces the first, so there is at most one retry.
        val delayMillis = delayOf(first) ?: return Exchanged(first, false)
        sendDelay(delayMillis)
        return Exchanged(block(), true)
    }

    /**
     * Retries after 5 seconds only on connect failures or 5xx statuses. A TIMEOUT gets null, so a
     * send that may already have arrived is not repeated, and 4xx answers are final.
     */
    fun defaultRetryDelay(result: SendResult): Long? = when (result) {
        is SendResult.Transport ->
            if (result.kind == FailureKind.CONNECT) 5_000L else null
        is SendResult.Response ->
            if (result.status in 500..599) 5_000L else null
    }

    fun describeFailure(service: String, result: SendResult.Transport,
                         retried: Boolean, redactor: SecretRedactor): String {
        val base = when (result.kind) {
            FailureKind.CONNECT ->
                "could not connect to $service (${result.detail})"
            FailureKind.TIMEOUT ->
                "$service did not answer in time — the message may or may " +
                    "not have been delivered"
            else -> "network error talking to $service (${result.detail})"
        }
        val suffix = if (retried) " — after one retry" else ""
        return redactor.redact(base + suffix)
    }

    private fun HttpClientConfig<*>.configureClient() {
        expectSuccess = false // handle status codes ourselves
        install(HttpTimeout) { configureTimeouts() }
    }

    private fun HttpTimeoutConfig.configureTimeouts() {
        requestTimeoutMillis = 20_000
        connectTimeoutMillis = 10_000
        socketTimeoutMillis = 20_000
    }
}
