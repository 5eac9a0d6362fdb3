/*
 * Serializable notification settings, off by default, holding selected step names and optional
 * Telegram and Pushover settings.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.notify.JobCatalog
import kotlinx.serialization.Serializable

@Serializable
data class NotificationPreferences(
    val enabled: Boolean = false,
    val steps: List<String> = emptyList(),
    val telegram: TelegramPreferences? = null,
    val pushover: PushoverPreferences? = null,
) {
    companion object {
        /**
         * Rebuilt on every access from the ids of the job catalog's steps.
         */
        val stepNames: List<String>
            get() = JobCatalog.steps.map { it.id }
    }
}
