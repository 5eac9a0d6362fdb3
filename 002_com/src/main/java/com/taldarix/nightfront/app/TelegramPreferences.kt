/*
 * Serializable Telegram bot token and linked-chat record; only the token lacks a default.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

@Serializable
data class TelegramPreferences(
    val botToken: String,
    val chatId: String = "",
    val chatLabel: String = "",
    val blockedAtUtc: String? = null,
    val linkedAtUtc: String? = null,
) {
    /**
     * Needs a non-blank token and chat id; any non-null blockedAtUtc makes it false even when both
     * are set.
     */
    val isConfigured: Boolean
        get() = botToken.isNotBlank() && chatId.isNotBlank() && blockedAtUtc == null

    // Keeps the bot token out of logs and debug output.
    override fun toString(): String =
        "TelegramPreferences(botToken=<redacted>, chatId=" + chatId + ", blockedAtUtc=" + blockedAtUtc +
            ", linkedAtUtc=" + linkedAtUtc + ")"
}
