package com.taldarix.nightfront.notify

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
import java.util.concurrent.TimeoutException

/**
 * Builds the notification HTTP client and runs its exchanges. HTTP failure statuses are
 * modeled: expectSuccess is off, so 4xx/5xx responses come back instead of being thrown.
 */
internal object NotifyClient {

    /**
     * Throws when the `nightfront.notify.disabled` system property is `true`.
     */
    fun createClient(): HttpClient {
        // The value is trimmed and lowercased, so " TRUE " also disables. An absent property or
        // any other value builds the client.
        if (System.getProperty("nightfront.notify.disabled")?.trim()?.lowercase() == "true") {
            throw IllegalStateException("notifications are disabled in this JVM (nightfront.notify.disabled)")
        }
        return buildClient()
    }

    private fun buildClient(): HttpClient {
        return HttpClient(CIO) {
            configureClient()
        }
    }

    /** Walks the cause chain (at most 8 links) and classifies the first connect or timeout failure. */
    fun classify(t: Throwable): FailureKind {
        var cur: Throwable? = t
        var depth = 0
        // depth++ < 8 caps the walk at 8 causes, which also ends cause cycles longer than one
        // link.
        while (cur != null && depth++ < 8) {
            when (cur) {
                is ConnectTimeoutException, is ConnectException, is UnknownHostException,
                is NoRouteToHostException, is UnresolvedAddressException ->
                    return FailureKind.CONNECT
                is HttpRequestTimeoutException -> return FailureKind.TIMEOUT
                is SocketTimeoutException -> return if (cur.message?.contains("connect timed out", true) == true)
                    // A case-insensitive "connect timed out" message marks a failed connect. Any
                    // other socket timeout means the request may have been sent.
                    FailureKind.CONNECT else FailureKind.TIMEOUT
                is TimeoutException -> return FailureKind.TIMEOUT
            }
            val next = cur.cause
            // A throwable that is its own cause ends the walk here.
            cur = if (next === cur) null else next
        }
        // Nothing recognized within 8 links falls back to NETWORK.
        return FailureKind.NETWORK
    }

    /**
     * Runs [exchange] once. Any Exception it throws becomes a [Wire.HttpSuccess] carrying its
     * classification and described message; CancellationException is rethrown.
     */
    suspend fun sendOnce(
        decorator: MessageDecorator,
        exchange: suspend () -> Wire,
    ): Wire {
        return try {
            exchange()
        } catch (t: kotlin.coroutines.cancellation.CancellationException) {
            // CancellationException is itself an Exception, so this catch must come first, or
            // cancellation would be reported as a network failure.
            throw t
        } catch (t: Exception) {
            Wire.HttpSuccess(classify(t), ErrorDescriber.describe(t, decorator))
        }
    }

    /**
     * Runs [exchange]; when [retryDecision] returns a delay for its outcome, waits that long and
     * runs the same exchange once more.
     */
    suspend fun sendWithRetry(
        delay: suspend (Long) -> Unit,
        retryDecision: (Wire) -> Long? = ::defaultRetryDelay,
        exchange: suspend () -> Wire,
    ): Exchanged {
        val first = exchange()
        // A null delay returns the first outcome. At most one retry runs, and its outcome is
        // returned whatever it is.
        val wait = retryDecision(first) ?: return Exchanged(first, retried = false)
        delay(wait)
        return Exchanged(exchange(), retried = true)
    }

    /** Retries after 5 s on a connect failure or a 5xx status; anything else is not retried. */
    fun defaultRetryDelay(outcome: Wire): Long? = when (outcome) {
        is Wire.HttpSuccess -> when (outcome.kind) {
            // TIMEOUT is not retried because the first send may already have been delivered.
            FailureKind.CONNECT -> 5_000L
            else -> null
        }
        is Wire.HttpError -> if (outcome.status in 500..599) 5_000L else null
    }

    /** Failure classification → human message, decorated by [decorator]. */
    fun describeFailure(
        destination: String,
        failure: Wire.HttpSuccess,
        retried: Boolean,
        decorator: MessageDecorator,
    ): String {
        val base = when (failure.kind) {
            FailureKind.CONNECT -> "could not connect to $destination (${failure.message})"
            FailureKind.TIMEOUT ->
                "$destination did not answer in time — the message may or may not have been delivered"
            else -> "network error talking to $destination (${failure.message})"
        }
        // For example, "could not connect to X (refused) — after one retry".
        return decorator.redact(base + if (retried) " — after one retry" else "")
    }

    private fun HttpTimeoutConfig.configureTimeouts() {
        // With one retry, the worst case is about 20 s + 5 s + 20 s = 45 s.
        requestTimeoutMillis = 20_000
        connectTimeoutMillis = 10_000
        socketTimeoutMillis = 20_000
    }

    private fun HttpClientConfig<*>.configureClient() {
        // 4xx/5xx come back as responses so defaultRetryDelay can see status codes.
        expectSuccess = false
        install(HttpTimeout) {
            configureTimeouts()
        }
    }
}
