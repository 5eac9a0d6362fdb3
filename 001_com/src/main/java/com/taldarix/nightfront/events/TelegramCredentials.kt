package com.taldarix.nightfront.events

/**
 * Equality and copy still include the token; only toString hides it.
 */
data class TelegramCredentials(
    val botToken: String,
    val chatId: String = "",
) {
    /** Keeps the bot token out of the string form. */
    override fun toString(): String = "TelegramCredentials(botToken=<redacted>, chatId=$chatId)"
}
