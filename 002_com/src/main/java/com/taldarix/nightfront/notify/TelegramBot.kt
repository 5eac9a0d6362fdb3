package com.taldarix.nightfront.notify

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlin.math.max
import kotlin.math.min

/**
 * Talks to the Telegram bot HTTP API to deliver [Notification]s. Every outcome is an
 * explicit value. The retry delay is an injected suspend function.
 *
 * An HTTP or network failure is an expected outcome, not an exception: a bad token, a chat
 * that blocked the bot, an unreachable host and an unreadable reply all become a result
 * value the UI can show the user.
 */
class TelegramBot(
    initial: BotCredentials? = null,
    clientFactory: () -> HttpClient = NotifyClient::createClient,
    private val delayFunction: suspend (Long) -> Unit = DelayFunctions.defaultDelay(),
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val baseUrl: String = TELEGRAM_API_BASE,
) {
    // Credentials may be swapped while a send is reading them; a volatile read observes the
    // latest write.
    @Volatile
    private var credentials: BotCredentials? = initial

    // Set to the migrated chat id and cleared on every credential update; only sendNotification
    // reads it.
    @Volatile
    private var chatLabel: String? = null

    private val client = HttpClientHolder(clientFactory)

    // Guards credentials/chatLabel so migrateTo can compare-and-set: a migration must not
    // overwrite credentials the UI swapped while a send was in flight.
    private val lock = Any()

    /** Replaces the stored credentials; the next send uses them. */
    fun updateCredentials(newCredentials: BotCredentials?) {
        // The comparison and both writes happen under one lock; client.reset runs after it is
        // released, so the lock covers only the two fields.
        val changed: Boolean
        synchronized(lock) {
            changed = newCredentials != credentials
            credentials = newCredentials
            chatLabel = null
        }
        // Saving identical credentials again keeps the existing client.
        if (changed) client.reset()
    }

    /** Resets the shared HTTP client. */
    fun resetClient() = client.reset()

    /** Sends one notification. */
    suspend fun sendNotification(notification: Notification): DeliveryOutcome {
        // A blank token counts the same as having no credentials.
        val creds = usableCredentials()
            ?: return DeliveryOutcome.DeliveryFailure(
                "Telegram is not set up — no bot token is saved",
                FailureKind.REFUSED,
            )
        // The chat id is checked only once a usable token exists, so a missing token wins over a
        // missing link.
        if (creds.chatId.isBlank()) {
            return DeliveryOutcome.Unlinked("Telegram is not linked to a chat — press Link")
        }

        // Telegram rejects text longer than 4096 characters, so the title and body are cut to that
        // length before sending.
        val text = ErrorDescriber.truncate(formatMessage(notification), MAX_MESSAGE_LENGTH)
        val decorator = MessageDecorator(listOf(creds.botToken, creds.chatId))

        val chatId = creds.chatId
        val first = performRequest(creds, "sendMessage", decorator) { messageParams(chatId, text) }
        // Telegram signals a group that was upgraded to a supergroup with error 400 and a
        // migrate_to_chat_id in `parameters`; the message is then sent again to the new id.
        val migrated = (first as? ApiResult.Err)?.takeIf { it.status == 400 }?.migrateTo
        val newId = migrated
        val result = if (newId != null) {
            // Persist the migrated id so the next send works directly. Compare-and-set under
            // the lock: if the UI swapped credentials while this send was in flight, don't
            // clobber them — just deliver this one message to the migrated chat.
            synchronized(lock) {
                // Data-class equality: any change to token or chat id since this send read creds
                // leaves the newer values in place.
                if (credentials == creds) {
                    credentials = creds.copy(chatId = newId)
                    chatLabel = newId
                }
            }
            // The token comes from creds; only the chat id changes. Only one migration is
            // followed: a second migrate error on this request is reported as a plain error.
            performRequest(creds, "sendMessage", decorator) { messageParams(newId, text) }
        } else {
            first
        }

        return when (result) {
            is ApiResult.Ok -> DeliveryOutcome.Delivered(chatLabel ?: newId)
            is ApiResult.Broken -> DeliveryOutcome.DeliveryFailure(result.message, result.kind)
            is ApiResult.Err ->
                if (result.status == 403) {
                    // A blocked/removed bot means the linked state is stale, so route it to
                    // Unlinked.
                    DeliveryOutcome.Unlinked(
                        decorator.redact(
                            "Telegram refused: the bot was blocked or removed from that chat — press Link again" +
                                result.retrySuffix,
                        ),
                    )
                } else {
                    val (message, kind) = result.describe(decorator)
                    DeliveryOutcome.DeliveryFailure(message, kind)
                }
        }
    }

    private fun messageParams(chatId: String, text: String): Parameters = Parameters.build {
        append("chat_id", chatId)
        append("text", text)
    }

    /** Validates the saved token with `getMe`. */
    suspend fun getMe(): ApiOutcome<BotIdentity> {
        val creds = usableCredentials() ?: return notConfiguredError()
        val decorator = MessageDecorator(listOf(creds.botToken, creds.chatId))
        return when (val result = performRequest(creds, "getMe", decorator) { Parameters.Empty }) {
            is ApiResult.Ok -> {
                val obj = result.result as? JsonObject
                val id = (obj?.get("id") as? JsonPrimitive)?.longOrNull
                if (obj == null || id == null) {
                    ApiOutcome.ApiFailure(
                        decorator.redact("Telegram sent a reply this app could not read"),
                        FailureKind.MALFORMED,
                    )
                } else {
                    val username = (obj["username"] as? JsonPrimitive)?.contentOrNull
                    val firstName = (obj["first_name"] as? JsonPrimitive)?.contentOrNull
                    // The label falls back from first name to username to the numeric id, so it is
                    // never null.
                    ApiOutcome.ApiSuccess(BotIdentity(id, username, firstName ?: username ?: id.toString()))
                }
            }
            is ApiResult.Broken -> ApiOutcome.ApiFailure(result.message, result.kind)
            is ApiResult.Err -> {
                val (message, kind) = result.describe(decorator)
                ApiOutcome.ApiFailure(message, kind)
            }
        }
    }

    /** Asks Telegram to stop webhook-pushing updates so `getUpdates` can see them. */
    suspend fun deleteWebhook(): ApiOutcome<Unit> {
        val creds = usableCredentials() ?: return notConfiguredError()
        val decorator = MessageDecorator(listOf(creds.botToken, creds.chatId))
        return when (val result = performRequest(creds, "deleteWebhook", decorator) { Parameters.Empty }) {
            is ApiResult.Ok -> ApiOutcome.ApiSuccess(Unit)
            is ApiResult.Broken -> ApiOutcome.ApiFailure(result.message, result.kind)
            is ApiResult.Err -> {
                val (message, kind) = result.describe(decorator)
                ApiOutcome.ApiFailure(message, kind)
            }
        }
    }

    /**
     * Long-polls `getUpdates` until the user messages the bot (→ [PollState.LinkedChat]),
     * [waitMillis] elapses ([PollState.TimedOut]), or the bot errors
     * ([PollState.PollFailure] / [PollState.WebhookPoll]).
     *
     * The first `getUpdates` runs with a zero timeout and fast-forwards past the backlog;
     * only then does polling long-wait for new updates, until the [clock] deadline.
     */
    suspend fun pollUpdates(
        waitMillis: Long = 120_000L,
        maxPollSeconds: Int = 10,
    ): PollState {
        val creds = usableCredentials()
            ?: return PollState.PollFailure(
                "Telegram is not set up — no bot token is saved",
                FailureKind.REFUSED,
            )
        val decorator = MessageDecorator(listOf(creds.botToken, creds.chatId))
        // waitMillis is clamped to 0..120_000, so a negative wait still runs the backlog drain and
        // then times out on the first loop check.
        val deadline = clock() + waitMillis.coerceIn(0L, 120_000L)
        var offset = 0L

        // Phase 1: drain the backlog with a 0 s long-poll and skip past it.
        when (val initial = performRequest(creds, "getUpdates", decorator) { pollParams(-1L, 0) }) {
            is ApiResult.Ok -> offset = (maxUpdateId(initial.result) ?: -1L) + 1L
            is ApiResult.Broken -> return PollState.PollFailure(initial.message, initial.kind)
            is ApiResult.Err -> return initial.toPollFailure(decorator)
        }

        // Phase 2: long-wait for new updates until one has a chat, the deadline expires, or
        // the bot errors.
        while (true) {
            val remainingMs = deadline - clock()
            // Checked only before each request; a long-poll already in flight can finish past the
            // deadline.
            if (remainingMs <= 0L) return PollState.TimedOut

            // Rounds the remaining time up to whole seconds, capped by maxPollSeconds: 2_500 ms
            // left and a cap of 10 gives 3 s. A negative maxPollSeconds is raised to 0, which
            // makes the poll return at once.
            val timeoutSeconds =
                min(maxPollSeconds.toLong(), (remainingMs + 999) / 1000).toInt()
                    .coerceAtLeast(0)
            // The request timeout must outlive the server long-poll or the request gives up
            // before Telegram answers.
            val readTimeout = (timeoutSeconds + 10) * 1000L
            // A val snapshot, so every retry of this call sends the same offset.
            val currentOffset = offset

            when (val response =
                performRequest(creds, "getUpdates", decorator, readTimeout) { pollParams(currentOffset, timeoutSeconds) }) {
                is ApiResult.Ok -> {
                    val newOffset = maxUpdateId(response.result)
                    // The offset advances even when findChat finds nothing, so bot messages and
                    // updates without a chat are acknowledged and not returned again.
                    if (newOffset != null) offset = newOffset + 1
                    val found = findChat(response.result)
                    if (found != null) return found
                }
                is ApiResult.Broken -> return PollState.PollFailure(response.message, response.kind)
                is ApiResult.Err -> return response.toPollFailure(decorator)
            }
            // Empty (timed-out) poll or a message from the bot itself: ease off briefly.
            delayFunction(1000L)
        }
    }

    private fun pollParams(offset: Long, timeout: Int): Parameters = Parameters.build {
        append("offset", offset.toString())
        append("timeout", timeout.toString())
    }

    private fun ApiResult.Err.toPollFailure(decorator: MessageDecorator): PollState =
        if (status == 409) {
            PollState.WebhookPoll(
                "Telegram will not hand out this bot's messages: either a webhook is set on it, or " +
                    "another program is already reading them. Removing the webhook lets NightFront " +
                    "link — but stops whatever used it.",
            )
        } else {
            val (message, kind) = describe(decorator)
            PollState.PollFailure(message, kind)
        }

    // ---- update parsing -------------------------------------------------------------------

    private fun extractResults(element: JsonElement?): List<JsonObject> =
        (element as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

    private fun maxUpdateId(element: JsonElement?): Long? =
        extractResults(element)
            .mapNotNull { (it["update_id"] as? JsonPrimitive)?.longOrNull }
            .maxOrNull()

    private fun findChat(element: JsonElement?): PollState.LinkedChat? {
        for (update in extractResults(element)) {
            // channel_post covers a bot added as an *administrator* of a channel, whose first
            // message Telegram delivers there rather than as a chat `message`.
            val message = (update["message"] ?: update["channel_post"]) as? JsonObject ?: continue
            val chat = message["chat"] as? JsonObject ?: continue
            // Only an integer chat id is accepted; group and channel ids are negative and still
            // parse.
            val id = (chat["id"] as? JsonPrimitive)?.longOrNull ?: continue
            val from = message["from"] as? JsonObject
            // A missing from or is_bot counts as a human sender, so a channel post without from
            // can still link.
            val fromBot = (from?.get("is_bot") as? JsonPrimitive)?.booleanOrNull == true
            if (fromBot) continue // skip a message sent FROM a bot — never link to one
            val chatLabel = displayName(chat, id.toString())
            // Without a sender the chat's own label stands in for it.
            val fromLabel = from?.let { displayName(it, null) } ?: chatLabel
            return PollState.LinkedChat(id.toString(), chatLabel, fromLabel)
        }
        return null
    }

    /** A human label for a chat or sender: title, name, "@username", or, failing those, [fallback]. */
    private fun displayName(obj: JsonObject, fallback: String?): String {
        fun s(key: String): String? = (obj[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        // Blank first or last names are dropped before joining, so a lone last name carries no
        // leading space.
        val name = listOfNotNull(s("first_name"), s("last_name")).joinToString(" ").takeIf { it.isNotBlank() }
        val username = s("username")?.let { "@$it" }
        // A title, as groups and channels have, wins over personal names.
        return s("title") ?: when {
            name != null && username != null -> "$name ($username)"
            name != null -> name
            username != null -> username
            else -> fallback ?: "unknown"
        }
    }

    // ---- shared plumbing ------------------------------------------------------------------

    /** The title, followed by the body after a blank line when there is one. */
    private fun formatMessage(notification: Notification): String =
        if (notification.body.isBlank()) notification.title
        else notification.title + "\n\n" + notification.body

    // Unparseable text or a non-object JSON value both give null; no exception escapes.
    private fun parseObject(text: String): JsonObject? =
        runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()

    /** Saved credentials, or null when there are none or the token is blank. */
    private fun usableCredentials(): BotCredentials? =
        credentials?.takeIf { it.botToken.isNotBlank() }

    private fun notConfiguredError(): ApiOutcome.ApiFailure =
        ApiOutcome.ApiFailure("Telegram is not set up — no bot token is saved", FailureKind.REFUSED)

    /** Runs one Bot API call under the shared retry policy and interprets the reply. */
    private suspend fun performRequest(
        creds: BotCredentials,
        method: String,
        decorator: MessageDecorator,
        readTimeoutMillis: Long? = null,
        params: () -> Parameters,
    ): ApiResult {
        val url = "$baseUrl/bot${creds.botToken}/$method"
        val outcome = NotifyClient.sendWithRetry(
            delay = delayFunction,
            retryDecision = ::retryDelay,
            exchange = {
                NotifyClient.sendOnce(decorator) {
                    val response = client.get().submitForm(url, formParameters = params()) {
                        // Only the socket timeout is widened for a long-poll; calls without
                        // readTimeoutMillis keep the client's defaults.
                        readTimeoutMillis?.let { timeout { socketTimeoutMillis = it } }
                    }
                    // Every reply, whatever its status, is read by handleResponse.
                    Wire.HttpError(response.status.value, response.bodyAsText())
                }
            },
        )
        val http = outcome.wire
        return when (http) {
            is Wire.HttpSuccess ->
                ApiResult.Broken(
                    NotifyClient.describeFailure("Telegram", http, outcome.retried, decorator),
                    http.kind,
                )
            is Wire.HttpError -> handleResponse(http, outcome.retried, decorator)
        }
    }

    /** Telegram's 429 names its own wait in the body; every other failure shares the policy. */
    private fun retryDelay(http: Wire): Long? {
        if (http is Wire.HttpError && http.status == 429) {
            val retryAfter = (parseObject(http.body)?.get("parameters") as? JsonObject)
                ?.get("retry_after")?.let { (it as? JsonPrimitive)?.intOrNull }
                ?: return null
            // Waits of up to 30 s are honoured, and a 0 is raised to 1 s: retry_after 0 gives
            // 1_000 ms, 5 gives 5_000 ms. A longer wait, or a 429 body with no readable
            // retry_after, returns null instead of the shared policy's delay.
            return if (retryAfter <= 30) {
                max(retryAfter, 1) * 1000L
            } else {
                null
            }
        }
        return NotifyClient.defaultRetryDelay(http)
    }

    /** Interprets a completed call: HTTP status first, then the `{ok,result}` envelope. */
    private fun handleResponse(http: Wire.HttpError, retried: Boolean, decorator: MessageDecorator): ApiResult {
        val body = parseObject(http.body)
        val ok = (body?.get("ok") as? JsonPrimitive)?.booleanOrNull
        return when {
            // The status is checked before the envelope, so a non-2xx reply is an error even if
            // its body says ok:true.
            http.status !in 200..299 -> parseError(http.status, body, retried)
            ok == true -> ApiResult.Ok(body?.get("result"))
            // A 2xx reply with ok:false becomes an Err with a 2xx status, which describe reports
            // as "did not accept".
            ok == false -> parseError(http.status, body, retried)
            else ->
                ApiResult.Broken(
                    decorator.redact(
                        "Telegram sent a reply this app could not read (HTTP ${http.status}) — " +
                            "the message may or may not have been delivered",
                    ),
                    FailureKind.MALFORMED,
                )
        }
    }

    /** Pulls the human `description`, `retry_after` and `migrate_to_chat_id` out of an error envelope. */
    private fun parseError(status: Int, body: JsonObject?, retried: Boolean): ApiResult.Err {
        val parameters = body?.get("parameters") as? JsonObject
        val description = (body?.get("description") as? JsonPrimitive)?.contentOrNull
        val retryAfter = (parameters?.get("retry_after") as? JsonPrimitive)?.intOrNull
        // Only an integer migrate_to_chat_id is used; it is kept as a string, the same form as
        // BotCredentials.chatId.
        val migrateTo = (parameters?.get("migrate_to_chat_id") as? JsonPrimitive)?.longOrNull?.toString()
        return ApiResult.Err(status, description, retryAfter, migrateTo, retried)
    }

    /** Outcome of one Bot API call: its `result`, an API error, or a failure without a usable reply. */
    private sealed interface ApiResult {
        data class Ok(val result: JsonElement?) : ApiResult

        data class Err(
            val status: Int,
            val description: String?,
            val retryAfter: Int?,
            val migrateTo: String?,
            val retried: Boolean,
        ) : ApiResult {
            fun describe(decorator: MessageDecorator): Pair<String, FailureKind> {
                // Redacting before truncating to 200 characters keeps a token or chat id from
                // being cut into a fragment that redact no longer matches.
                val detail = description?.let { ": " + ErrorDescriber.truncate(decorator.redact(it), 200) }.orEmpty()
                val (message, kind) = when {
                    status == 401 -> "Telegram rejected the bot token (HTTP 401) — check it in App settings › Notifications" to FailureKind.REFUSED
                    status == 429 -> ("Telegram is rate-limiting this bot (HTTP 429)" +
                        (retryAfter?.let { ", retry after $it s" }.orEmpty())) to FailureKind.RATE_LIMITED
                    status in 500..599 -> "Telegram had a server error (HTTP $status)$detail" to FailureKind.SERVER
                    status in 200..299 -> "Telegram did not accept the request$detail" to FailureKind.REFUSED
                    else -> "Telegram refused the request (HTTP $status)$detail" to FailureKind.REFUSED
                }
                // The whole message, retry suffix included, is redacted again, since the fixed
                // texts embed the status and description.
                return decorator.redact(message + retrySuffix) to kind
            }

            val retrySuffix: String get() = if (retried) " — after one retry" else ""
        }

        data class Broken(val message: String, val kind: FailureKind) : ApiResult
    }

    companion object {
        private const val TELEGRAM_API_BASE = "https://api.telegram.org"
        private const val MAX_MESSAGE_LENGTH = 4096
    }
}
