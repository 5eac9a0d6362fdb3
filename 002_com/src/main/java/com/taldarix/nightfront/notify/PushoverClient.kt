/*
 * Sends notifications and looks up registered devices through the Pushover HTTP API. Both public
 * calls first check the stored credentials and build a redactor from the token and user key. They
 * then go through post, which submits a form with NotifyClient's retry helper, and
 * httpErrorOutcome, which reads the status code and JSON body into an internal Ok or Bad result.
 * Credentials sit in a volatile field replaced under a lock, and a real change resets the held
 * HTTP client.
 */
package com.taldarix.nightfront.notify

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.ParametersBuilder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import com.taldarix.nightfront.events.ErrorFormatter.truncate

/**
 * Delivery for Pushover.
 *
 * Both calls POST form parameters to `<baseUrl>/1/<path>`. The token and user key
 * ride in the body, never the URL, and every error message is redacted of both.
 */
class PushoverClient(
    initialCredentials: PushoverCredentials? = null,
    httpClientFactory: () -> HttpClient = NotifyClient::createClient,
    private val delay: suspend (Long) -> Unit = DelayFunctions.defaultDelay(),
    private val baseUrl: String = "https://api.pushover.net",
) {
    /**
     * Volatile because send and fetchDevices read this field without taking the lock, so they must
     * see the latest value written by setCredentials.
     */
    @Volatile
    private var credentials: PushoverCredentials? = initialCredentials

    private val httpClientHolder = HttpClientHolder(httpClientFactory)
    private val lock = Any()

    /**
     * The compare and the swap happen together under the lock, so concurrent callers agree on
     * whether anything changed. The client reset runs outside the lock, and only when the new
     * value is unequal to the old, so setting the same credentials twice resets nothing.
     */
    fun setCredentials(newCredentials: PushoverCredentials?) {
        val changed = synchronized(lock) {
            val differ = newCredentials != credentials
            credentials = newCredentials
            differ
        }
        if (changed) {
            httpClientHolder.reset()
        }
    }

    fun reset() {
        httpClientHolder.reset()
    }

    /**
     * Send one Pushover message. `notification.title` is Pushover's title;
     * `notification.message` is the body (falling back to the title when blank).
     * A message longer than Pushover's limits is truncated rather than rejected.
     */
    suspend fun send(notification: Notification): DeliveryOutcome {
        // Missing or blank credentials give a REFUSED failure without any network call.
        val creds = usableCredentials()
            ?: return DeliveryOutcome.DeliveryFailure(
                "Pushover is not set up \u2014 the application token and user key are both needed",
                FailureKind.REFUSED,
            )
        val redactor = redactorFor(creds)
        // Pushover's limits: 250 for the title, 1024 for the message.
        val title = truncate(notification.title, 250)
        // Example: a blank body with the title "Door open" sends "Door open" as both the title and
        // the message.
        val body = notification.body.ifBlank { notification.title }
        val message = truncate(body, 1024)

        // Only Ok becomes Delivered; apart from its status field, the reply JSON is not used for
        // messages.
        return when (val result = post(creds, "messages.json", redactor) { messageParams(creds, message, title) }) {
            is Outcome.Ok -> DeliveryOutcome.Delivered()
            is Outcome.Bad ->
                DeliveryOutcome.DeliveryFailure(result.message, result.kind)
        }
    }

    /**
     * The devices already registered with this account (validated against the
     * application token and the user key).
     */
    suspend fun fetchDevices(): ApiOutcome<DeviceList> {
        val creds = usableCredentials()
            ?: return ApiOutcome.ApiFailure(
                "Pushover is not set up \u2014 the application token and user key are both needed",
                FailureKind.REFUSED,
            )
        val redactor = redactorFor(creds)

        return when (val result = post(creds, "users/validate.json", redactor) { validateParams(creds) }) {
            is Outcome.Ok -> {
                // A missing or non-array "devices" field yields an empty list rather than a
                // failure, and entries that are not primitives or are JSON null are dropped.
                val devicesArray = result.json["devices"] as? JsonArray
                val devices = devicesArray
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                    ?: emptyList()
                ApiOutcome.ApiSuccess(DeviceList(devices))
            }
            is Outcome.Bad -> ApiOutcome.ApiFailure(result.message, result.kind)
        }
    }

    /**
     * Both fields must be non-blank, so a token of only spaces counts as missing.
     */
    private fun usableCredentials(): PushoverCredentials? {
        val creds = credentials ?: return null
        if (creds.appToken.isBlank() || creds.userKey.isBlank()) return null
        return creds
    }

    /**
     * The redactor masks exactly these two values in every message built from this call.
     */
    private fun redactorFor(creds: PushoverCredentials): MessageDecorator =
        MessageDecorator(listOf(creds.appToken, creds.userKey))

    /**
     * Ok carries the parsed top-level reply object; Bad carries an already-redacted message and
     * its failure kind.
     */
    private sealed interface Outcome {
        data class Ok(val json: JsonObject) : Outcome
        data class Bad(val message: String, val kind: FailureKind) : Outcome
    }

    @Suppress("LongMethod")
    private suspend fun post(
        credentials: PushoverCredentials,
        path: String,
        redactor: MessageDecorator,
        params: () -> Parameters,
    ): Outcome {
        val url = "$baseUrl/1/$path"

        // Each attempt builds the form afresh, so a retry sends the same request again.
        val attempt: suspend () -> Wire = {
            NotifyClient.sendOnce(redactor) {
                // Every response, 2xx included, is wrapped as HttpError, so httpErrorOutcome
                // decides success from both the status code and the body.
                val response = httpClientHolder.get().submitForm(url = url, formParameters = params())
                Wire.HttpError(response.status.value, response.bodyAsText())
            }
        }

        val exchange = NotifyClient.sendWithRetry(delay, exchange = attempt)
        // This note is added only to the 5xx message, where a retry is reported.
        val note = if (exchange.retried) " \u2014 after one retry" else ""

        return when (val wire = exchange.wire) {
            is Wire.HttpSuccess -> Outcome.Bad(
                NotifyClient.describeFailure("Pushover", wire, exchange.retried, redactor),
                wire.kind,
            )
            is Wire.HttpError -> httpErrorOutcome(wire, redactor, retrySuffix = note)
        }
    }

    @Suppress("CyclomaticComplexMethod")
    private fun httpErrorOutcome(
        httpError: Wire.HttpError,
        redactor: MessageDecorator,
        retrySuffix: String,
    ): Outcome {
        // A body that is not JSON, or is JSON but not an object, leaves root null; the catch keeps
        // a parse failure from escaping as an exception.
        val root = try {
            Json.parseToJsonElement(httpError.body) as? JsonObject
        } catch (e: Throwable) {
            null
        }

        // An absent or non-numeric status gives null, which a 2xx reply then reports as MALFORMED.
        val apiStatus = root?.get("status")?.let { (it as? JsonPrimitive)?.intOrNull }
        // Example: errors ["user key is invalid", "token missing"] become "user key is invalid;
        // token missing", redacted, cut to 200 characters and shown after a colon. An empty or
        // blank list adds no detail.
        val errors = (root?.get("errors") as? JsonArray)?.let { array ->
            array.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.joinToString("; ")
        }?.let { if (it.isBlank()) null else truncate(redactor.redact(it), 200) }
        val detail = errors?.let { ": $it" } ?: ""
        val status = httpError.status

        // Branch order matters: the 2xx cases run from most to least specific, so a 2xx with an
        // unreadable body is reported as MALFORMED, not REFUSED.
        return when {
            /* A 2xx whose body shows status 1: the message was accepted. */
            status in 200..299 && root != null && apiStatus == 1 -> Outcome.Ok(root)

            /* A 2xx whose body cannot be read as a Pushover reply. */
            status in 200..299 && (root == null || apiStatus == null) ->
                Outcome.Bad(
                    redactor.redact(
                        "Pushover sent a reply this app could not read (HTTP $status) \u2014 the message may or may not have been delivered",
                    ),
                    FailureKind.MALFORMED,
                )

            /* A 2xx whose body reports a status other than 1. */
            status in 200..299 ->
                Outcome.Bad(
                    redactor.redact("Pushover did not accept the request$detail"),
                    FailureKind.REFUSED,
                )

            /* The service's own quota. */
            status == 429 ->
                Outcome.Bad(
                    redactor.redact("Pushover says this application is over its message limit (HTTP 429)$detail"),
                    FailureKind.RATE_LIMITED,
                )
            // Server errors show the retry note instead of the errors detail from the body.
            status in 500..599 ->
                Outcome.Bad(redactor.redact("Pushover had a server error (HTTP $status)$retrySuffix"), FailureKind.SERVER)
            else ->
                Outcome.Bad(redactor.redact("Pushover refused the request (HTTP $status)$detail"), FailureKind.REFUSED)
        }
    }

    /**
     * The token and user key travel in the form body, next to the truncated message and title.
     */
    private fun messageParams(credentials: PushoverCredentials, message: String, title: String): Parameters {
        val builder = ParametersBuilder()
        builder.append("token", credentials.appToken)
        builder.append("user", credentials.userKey)
        builder.append("message", message)
        builder.append("title", title)
        return builder.build()
    }

    /**
     * Validation sends only the two credentials, and a 2xx reply with status 1 counts as valid.
     */
    private fun validateParams(credentials: PushoverCredentials): Parameters {
        val builder = ParametersBuilder()
        builder.append("token", credentials.appToken)
        builder.append("user", credentials.userKey)
        return builder.build()
    }

    companion object
}
