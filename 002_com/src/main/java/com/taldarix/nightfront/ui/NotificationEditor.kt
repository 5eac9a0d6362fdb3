package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.NotificationPreferences
import com.taldarix.nightfront.app.PushoverPreferences
import com.taldarix.nightfront.app.TelegramPreferences
import com.taldarix.nightfront.notify.ApiOutcome
import com.taldarix.nightfront.notify.BotInfo
import com.taldarix.nightfront.notify.DeliveryOutcome
import com.taldarix.nightfront.notify.DeviceList
import com.taldarix.nightfront.notify.FailureKind
import com.taldarix.nightfront.notify.JobCatalog
import com.taldarix.nightfront.notify.PollState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure functions behind the notifications screen: edits of the notification
 * preferences, the Telegram link flow and the status texts the screen shows.
 */
object NotificationEditor {

    // ----- modifiers ----------------------------------------------------

    /**
     * Changes only the switch; the chat list and both channel credentials are
     * carried through unchanged.
     */
    fun withNotifications(
        prefs: NotificationPreferences?,
        enabled: Boolean,
    ): NotificationPreferences = orDefaults(prefs).copy(enabled = enabled)

    /**
     * Selecting appends the id at the end unless it is already present, so no id is added twice.
     * Deselecting removes every copy of it. The order of the other ids is kept.
     */
    fun withChatSelected(
        prefs: NotificationPreferences?,
        stepId: String,
        selected: Boolean,
    ): NotificationPreferences {
        val current = orDefaults(prefs)
        val steps =
            if (selected) {
                if (stepId in current.steps) current.steps else current.steps + stepId
            } else {
                current.steps.filterNot { it == stepId }
            }
        return current.copy(steps = steps)
    }

    /**
     * Selects every job of the catalog in its canonical order; ids the catalog
     * does not know are kept and appended after them.
     */
    fun withAllSteps(prefs: NotificationPreferences?): NotificationPreferences {
        val current = orDefaults(prefs)
        val canonical = JobCatalog.steps.map { it.id }
        // Unknown ids keep their stored order, and canonical ids already stored are not repeated.
        // For example, canonical [a, b] and stored [c, a] give [a, b, c].
        val obsolete = current.steps.filterNot { it in canonical }
        return current.copy(steps = canonical + obsolete)
    }

    /**
     * Drops the selected ids that [JobCatalog.hasStep] matches. Nothing is
     * inserted, so the stored order of the remaining ids is kept.
     */
    fun withNoSteps(prefs: NotificationPreferences?): NotificationPreferences {
        val current = orDefaults(prefs)
        val remaining = current.steps.filterNot { JobCatalog.hasStep(it) }
        return current.copy(steps = remaining)
    }

    /**
     * Sets the bot token. A blank token removes Telegram altogether. A token
     * with the same bot id as the stored one keeps the linked chat; any other
     * token starts a fresh Telegram record.
     */
    fun withTelegramChatId(
        prefs: NotificationPreferences?,
        botToken: String,
    ): NotificationPreferences {
        val current = orDefaults(prefs)
        val trimmed = botToken.trim()
        // A blank token drops the whole Telegram record, including the linked chat.
        if (trimmed.isEmpty()) return current.copy(telegram = null)

        // The same bot id (the part before the colon) means the same bot, so
        // the chat, its label and any refusal recorded for it stay.
        val previous = current.telegram
        // A token with no colon has an empty bot id and never counts as the same bot, so it always
        // starts a fresh record. For example, "123:abc" and "123:xyz" share bot id "123".
        val sameBot =
            previous != null &&
                botIdOf(previous.botToken) == botIdOf(trimmed) &&
                botIdOf(trimmed).isNotEmpty()
        return current.copy(
            telegram =
                if (previous != null && sameBot) {
                    previous.copy(botToken = trimmed)
                } else {
                    TelegramPreferences(botToken = trimmed)
                },
        )
    }

    /**
     * The part of a token before its first colon — the numeric id Telegram
     * assigned the bot.
     */
    fun botIdOf(token: String): String = token.substringBefore(':', "").trim()

    fun withLinkedChat(
        prefs: NotificationPreferences?,
        chat: PollState.LinkedChat,
        now: Instant = Instant.now(),
    ): NotificationPreferences {
        val current = orDefaults(prefs)
        // Without a Telegram record there is no token to link to, so the preferences come back
        // unchanged.
        val telegram = current.telegram ?: return current

        // The stamp always differs from the previous one, so relinking the
        // same chat is still recorded as a new link.
        val stamp =
            generateSequence(now) { it.plusNanos(1) }
                .map { it.toString() }
                .first { it != telegram.linkedAtUtc }

        // Linking clears any earlier refusal.
        return current.copy(
            telegram =
                telegram.copy(
                    chatId = chat.chatId,
                    chatLabel = chatLabel(chat),
                    blockedAtUtc = null,
                    linkedAtUtc = stamp,
                ),
        )
    }

    /**
     * Clears the chat but keeps the token, so relinking is the next tap.
     */
    fun withoutTelegramChat(prefs: NotificationPreferences?): NotificationPreferences {
        val current = orDefaults(prefs)
        val telegram = current.telegram ?: return current
        // The link stamp is cleared too, so the next link always records a fresh stamp.
        return current.copy(
            telegram = telegram.copy(chatId = "", chatLabel = "", blockedAtUtc = null, linkedAtUtc = null),
        )
    }

    /**
     * Two empty fields remove Pushover instead of storing empty credentials.
     */
    fun withPushoverKeys(
        prefs: NotificationPreferences?,
        appToken: String,
        userKey: String,
    ): NotificationPreferences {
        val current = orDefaults(prefs)
        val trimmedApp = appToken.trim()
        val trimmedUser = userKey.trim()
        return current.copy(
            pushover =
                if (trimmedApp.isEmpty() && trimmedUser.isEmpty()) {
                    null
                } else {
                    PushoverPreferences(trimmedApp, trimmedUser)
                },
        )
    }

    // ----- link flow -----------------------------------------------------

    /** One row of the screen's result area: its text and whether it is a failure. */
    data class Line(val text: String, val isError: Boolean = false)

    /** Where the link flow is. The screen renders this and only this. */
    sealed interface LinkState {
        /** Checking the bot token with Telegram. */
        data object CheckingToken : LinkState

        /** We know the bot and are waiting for a /start. */
        data class Waiting(
            val bot: BotInfo,
            val deadlineMillis: Long,
        ) : LinkState

        /** A /start arrived. Nothing has been written yet. */
        data class Confirm(
            val linked: PollState.LinkedChat,
        ) : LinkState

        /**
         * Holds the message and the buttons to offer. By default only a retry is offered.
         */
        data class Failed(
            val message: String,
            val offerRemoveWebhook: Boolean = false,
            val offerTryAgain: Boolean = true,
        ) : LinkState
    }

    fun linkStateFromBot(
        bot: ApiOutcome<BotInfo>,
        now: Long,
        timeoutMillis: Long,
    ): LinkState =
        when (bot) {
            is ApiOutcome.ApiSuccess -> {
                // The deadline is now plus the timeout, so both must come from the same
                // millisecond clock.
                LinkState.Waiting(bot = bot.value, deadlineMillis = now + timeoutMillis)
            }

            is ApiOutcome.ApiFailure -> {
                // A refused token would be refused again, so only the text offers a way forward
                // and no retry button is shown. Other failures offer a retry.
                if (bot.kind == FailureKind.REFUSED) {
                    LinkState.Failed(
                        "Telegram does not recognize this bot token. Check it, then press Link again.",
                        offerRemoveWebhook = false,
                        offerTryAgain = false,
                    )
                } else {
                    LinkState.Failed(bot.message, offerTryAgain = true)
                }
            }
        }

    /**
     * Once the webhook is cleared, the flow starts over at the token check.
     */
    fun linkStateFromWebhook(cleared: ApiOutcome<Unit>): LinkState =
        when (cleared) {
            is ApiOutcome.ApiSuccess -> LinkState.CheckingToken
            is ApiOutcome.ApiFailure -> LinkState.Failed(cleared.message, offerTryAgain = true)
        }

    /** Maps a poll result to a link state, carrying forward what the screen needs. */
    fun linkStateFromStart(
        result: PollState,
        timeoutMillis: Long,
    ): LinkState =
        when (result) {
            is PollState.LinkedChat -> {
                LinkState.Confirm(result)
            }

            // Integer division truncates the minutes. For example, 150_000 ms reads as "2
            // minutes".
            PollState.TimedOut -> {
                LinkState.Failed(
                    "No /start arrived in ${timeoutMillis / 60_000} minutes.",
                    offerTryAgain = true,
                )
            }

            is PollState.WebhookPoll -> {
                // Here the screen offers to remove the webhook instead of a plain retry.
                LinkState.Failed(
                    result.explanation,
                    offerRemoveWebhook = true,
                    offerTryAgain = false,
                )
            }

            is PollState.PollFailure -> {
                LinkState.Failed(result.message, offerTryAgain = true)
            }
        }

    fun linkButtonText(state: LinkState): String =
        when (state) {
            is LinkState.Confirm -> "Link to ${state.linked.senderName}?"
            else -> "Link Telegram"
        }

    // ----- formatting ----------------------------------------------------

    fun formatTime(
        instant: Instant,
        zone: ZoneId,
    ): String = timeFormatter.format(instant.atZone(zone))

    fun telegramStatus(prefs: TelegramPreferences?): Line =
        when {
            prefs == null || prefs.chatId.isBlank() -> Line("Not linked")
            // This check comes after the chat-id check, so a refusal is shown only for a chat that
            // is still linked.
            prefs.blockedAtUtc != null -> Line("Unlinked — press Link again", isError = true)
            else -> Line(prefs.chatLabel.ifBlank { "chat ${prefs.chatId}" })
        }

    /**
     * The label stored for a linked chat; a private chat, where the chat label
     * equals the sender's name, is marked as such.
     */
    fun chatLabel(chat: PollState.LinkedChat): String =
        if (chat.chatLabel == chat.senderName) "${chat.chatLabel} (private chat)" else chat.chatLabel

    /**
     * Counts as linked even when a refusal is recorded. Only the chat id matters here.
     */
    fun isTelegramLinked(prefs: TelegramPreferences?): Boolean =
        prefs != null && prefs.chatId.isNotBlank()

    fun lastDeliveryStatus(
        delivery: ChannelDelivery?,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Line? {
        // Null means there is no delivery to report, so the screen shows no line.
        delivery ?: return null
        val time = formatTime(delivery.at, zone)
        // Unlinked and other failures read the same. Both show their message as an error.
        return when (val result = delivery.result) {
            is DeliveryOutcome.Delivered -> Line("✓ Last: delivered $time — “${delivery.title}”")
            is DeliveryOutcome.Unlinked -> Line("✗ Last: failed $time — ${result.message}", isError = true)
            is DeliveryOutcome.DeliveryFailure -> Line("✗ Last: failed $time — ${result.message}", isError = true)
        }
    }

    // ----- test channels -------------------------------------------------

    /**
     * "Configured", not "enabled": a test goes out even with the notification
     * switch off. See [channelHints] for what the screen says when it cannot send.
     */
    fun isTelegramReady(prefs: NotificationPreferences?): Boolean = prefs?.telegram?.isConfigured == true

    /**
     * Both fields must be non-blank. withPushoverKeys stores a record when just one field is
     * filled, so a stored record alone does not make Pushover ready.
     */
    fun isPushoverReady(prefs: NotificationPreferences?): Boolean =
        prefs?.pushover?.let { it.appToken.isNotBlank() && it.userKey.isNotBlank() } ?: false

    fun hasAnyChannel(prefs: NotificationPreferences?): Boolean = isTelegramReady(prefs) || isPushoverReady(prefs)

    /**
     * The hints under the test button. Where there is no channel the second
     * line says why the test cannot be sent.
     */
    fun channelHints(prefs: NotificationPreferences?): List<String> {
        val availability =
            if (hasAnyChannel(prefs)) {
                "Results appear under each channel."
            } else {
                val telegram = prefs?.telegram
                // The refusal hint is shown only when a linked chat carries a refusal. Every other
                // case gets the generic hint.
                if (telegram != null && telegram.chatId.isNotBlank() && telegram.blockedAtUtc != null) {
                    "Disabled — Telegram refused the linked chat; press Link again"
                } else {
                    "Disabled until a Telegram chat is linked or a Pushover token and user key are entered."
                }
            }
        return listOf(
            "Sends a test message to every channel that is set up — even with notifications off above.",
            availability,
        )
    }

    fun pushoverStatus(result: ApiOutcome<DeviceList>): Line =
        when (result) {
            is ApiOutcome.ApiSuccess -> {
                val devices = result.value.devices
                Line(
                    "✓ User key is valid — " +
                        if (devices.isEmpty()) {
                            "no devices registered yet"
                        } else {
                            "devices: " + devices.joinToString(", ")
                        },
                )
            }

            is ApiOutcome.ApiFailure -> {
                Line("✗ ${result.message}", isError = true)
            }
        }

    /**
     * The note to show after a save: nothing when saved, [selection] when
     * unchanged, and a warning when the settings could not be written.
     */
    fun describeSaveResult(
        selection: String?,
        save: NotificationPreferencesStore.UpdateResult,
    ): String? =
        when (save) {
            NotificationPreferencesStore.UpdateResult.SAVED -> null
            NotificationPreferencesStore.UpdateResult.UNCHANGED -> selection
            NotificationPreferencesStore.UpdateResult.FAILED ->
                "These notification settings could not be saved to preferences.json; they apply until NightFront closes."
        }

    /** The lines shown while waiting for a /start: the bot, what to do, and the time left. */
    fun waitingLines(
        bot: BotInfo,
        remainingMillis: Long,
    ): List<String> {
        // The @username is preferred; the display name is used only when the bot has none.
        val who = bot.username?.let { "@$it" } ?: bot.name
        // Rounds up to whole seconds and treats a negative remainder as zero, so "0:00" appears
        // only once time is up. For example, 61_001 ms gives 62 s, shown as "1:02".
        val seconds = (remainingMillis.coerceAtLeast(0) + 999) / 1000
        return listOf(
            "Bot found: $who",
            "In Telegram, open $who and send /start. A bot cannot message you until you have messaged it.",
            "Waiting for your message… ${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')} left",
        )
    }

    /**
     * This uses the same private-chat test as chatLabel: the chat label equals the sender's name.
     */
    fun confirmLines(linked: PollState.LinkedChat): List<String> =
        listOf(
            if (linked.chatLabel == linked.senderName) {
                "A /start arrived from ${linked.senderName}, private chat."
            } else {
                "A message arrived from ${linked.senderName} in ${linked.chatLabel}."
            },
            "Notifications will go to this chat.",
        )

    /**
     * The English locale keeps the month abbreviations fixed whatever the device locale is. For
     * example, "5 Mar 14:07".
     */
    private val timeFormatter = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ENGLISH)

    /**
     * Every modifier starts here, so null preferences act as notifications off with all stepNames
     * selected.
     */
    fun orDefaults(prefs: NotificationPreferences?): NotificationPreferences =
        prefs ?: NotificationPreferences(enabled = false, steps = NotificationPreferences.stepNames)
}
