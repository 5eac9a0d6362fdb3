package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.NotificationPreferences
import com.taldarix.nightfront.notify.DeliveryOutcome
import com.taldarix.nightfront.notify.FailureKind
import com.taldarix.nightfront.notify.Notification
import com.taldarix.nightfront.notify.PushoverClient
import com.taldarix.nightfront.notify.PushoverCredentials

/**
 * Pushover as a [NotifyChannel]: the [PushoverClient] delivers, using the application token
 * and user key taken from the preferences before each send.
 */
class PushoverChannel(private val client: PushoverClient) : NotifyChannel {

    override val channel: ChannelKind = ChannelKind.PUSHOVER

    /** Enabled exactly when both credentials are present and not blank. */
    override fun isEnabled(preferences: NotificationPreferences): Boolean {
        val credentials = preferences.pushover ?: return false
        return credentials.appToken.isNotBlank() && credentials.userKey.isNotBlank()
    }

    override suspend fun send(notification: Notification, preferences: NotificationPreferences): DeliveryOutcome {
        // Missing credentials yield a REFUSED failure outcome instead of an exception; blank
        // values are not checked here, only in isEnabled.
        val credentials = preferences.pushover
            ?: return DeliveryOutcome.DeliveryFailure("Pushover is not set up", FailureKind.REFUSED)
        // Credentials are read from the preferences on every send, so edited settings take effect
        // on the next notification without recreating the channel.
        client.setCredentials(PushoverCredentials(credentials.appToken, credentials.userKey))
        return client.send(notification)
    }

    override fun describeFor(preferences: NotificationPreferences): List<String> {
        val credentials = preferences.pushover
        return listOfNotNull(credentials?.appToken, credentials?.userKey)
    }

    override fun reset() = client.reset()
}
