/*
 * Delivers notifications over Telegram using settings read from the preferences passed to each
 * call. The channel counts as enabled only when Telegram settings exist and report themselves
 * configured. On each send, the current token and chat id are pushed into the shared client before
 * the message goes out, so a send uses the preferences given to it.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.NotificationPreferences
import com.taldarix.nightfront.notify.BotCredentials
import com.taldarix.nightfront.notify.DeliveryOutcome
import com.taldarix.nightfront.notify.FailureKind
import com.taldarix.nightfront.notify.Notification
import com.taldarix.nightfront.notify.TelegramBot

/**
 * Telegram delivery through [TelegramBot]. The credentials come from the notification
 * preferences and are handed to the client on each send.
 */
class TelegramChannel(private val client: TelegramBot) : NotifyChannel {
    override val channel = ChannelKind.TELEGRAM

    override fun isEnabled(preferences: NotificationPreferences): Boolean =
        preferences.telegram?.isConfigured ?: false

    override suspend fun send(
        notification: Notification,
        preferences: NotificationPreferences,
    ): DeliveryOutcome {
        // Missing settings give a REFUSED failure without calling the client.
        val telegram = preferences.telegram
            ?: return DeliveryOutcome.DeliveryFailure(
                "Telegram is not set up",
                FailureKind.REFUSED,
            )
        // Set before sending because the same client is reused across sends.
        client.updateCredentials(BotCredentials(telegram.botToken, telegram.chatId))
        return client.sendNotification(notification)
    }

    /**
     * Absent settings or fields are skipped, so this can be empty.
     */
    override fun describeFor(preferences: NotificationPreferences): List<String> =
        listOfNotNull(preferences.telegram?.botToken, preferences.telegram?.chatId)

    override fun reset() = client.resetClient()
}
