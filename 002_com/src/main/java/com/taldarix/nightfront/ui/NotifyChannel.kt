package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.NotificationPreferences
import com.taldarix.nightfront.notify.DeliveryOutcome
import com.taldarix.nightfront.notify.Notification

/** One outbound notification transport. */
interface NotifyChannel {
    /**
     * The transport kind this implementation sends through; its label is the display name.
     */
    val channel: ChannelKind

    /** Whether this channel is on under [p]. */
    fun isEnabled(p: NotificationPreferences): Boolean

    /** Delivers [n] under [p] and returns the outcome. */
    suspend fun send(n: Notification, p: NotificationPreferences): DeliveryOutcome

    /** The lines describing this channel's settings under [p]. */
    fun describeFor(p: NotificationPreferences): List<String>

    /** Clears any per-session state; does nothing by default. */
    fun reset() {}
}
