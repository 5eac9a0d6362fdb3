package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.app.NotificationPreferences
import com.taldarix.nightfront.events.DeliveryOutcome
import com.taldarix.nightfront.events.NotificationEvent

/**
 * One delivery channel: [isEnabled] reports whether it is configured,
 * [send] delivers one event and reports the outcome as a value.
 */
interface NotificationSender {
    /** The channel this sender delivers through. */
    val channel: NotificationChannel

    /** True when this channel is configured and should fire; false leaves it idle. */
    fun isEnabled(prefs: NotificationPreferences): Boolean

    /** Deliver one event and report the outcome as a value. */
    suspend fun send(event: NotificationEvent, prefs: NotificationPreferences): DeliveryOutcome

    /** The destinations this channel reaches, as the user reads them. */
    fun recipientsFor(prefs: NotificationPreferences): List<String>

    /**
     * Lets a channel prepare before a delivery pass. Optional; the default
     * is a no-op for channels with nothing to prefetch.
     */
    fun prepare() = Unit
}
