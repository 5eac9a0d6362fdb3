package com.taldarix.nightfront.ui

import com.taldarix.nightfront.notify.DeliveryOutcome
import java.time.Instant

/**
 * The outcome of one delivery: which [channel] carried it, for which step
 * and [title], its [result], and when.
 */
data class ChannelDelivery(
    val channel: ChannelKind,
    val stepId: String,
    val title: String,
    val result: DeliveryOutcome,
    val at: Instant,
)
