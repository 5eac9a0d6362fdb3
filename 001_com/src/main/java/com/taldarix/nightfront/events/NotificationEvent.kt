/*
 * Describes the notification for one finished step: its outcome, title and body, optional rig,
 * project and host, and end time. A companion factory builds a fixed test message.
 */
package com.taldarix.nightfront.events

import java.time.Instant

/** A notification about one finished step. */
data class NotificationEvent(
    val stepId: String,
    val outcome: RunStatus,
    val title: String,
    val body: String,
    val rig: String? = null,
    val project: String? = null,
    val host: String? = null,
    val endedAt: Instant
) {
    companion object {
        /**
         * Builds a SUCCEEDED event with step id "test". A non-null host is added to the body as "
         * on <host>", and endedAt defaults to now.
         */
        fun testEvent(host: String? = null, now: Instant = Instant.now()) = NotificationEvent(
            stepId = "test",
            outcome = RunStatus.SUCCEEDED,
            title = "NightFront · Test notification",
            body = "This is a test message from NightFront${if (host != null) " on $host" else ""}. If you can read it, notifications are working.",
            host = host,
            endedAt = now
        )
    }
}
