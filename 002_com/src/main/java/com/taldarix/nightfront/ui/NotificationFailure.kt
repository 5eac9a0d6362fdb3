package com.taldarix.nightfront.ui

import java.time.Instant

/** A failed notification delivery: the channel, the step it belonged to, the error message and when it happened. */
internal data class NotificationFailure(
    val channel: ChannelKind?,
    val stepId: String?,
    val message: String,
    val at: Instant,
)
