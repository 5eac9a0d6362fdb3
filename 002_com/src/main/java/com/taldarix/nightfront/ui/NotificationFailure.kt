package com.taldarix.nightfront.ui

import java.time.Instant

/** A failed notification delivery: the channel, the step it belonged to, the error message and when it happened. */
data class NotificationFailure(
    val channel: ChannelKind?,
    val step: String?,
    val message: String,
    val at: Instant,
)
