package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.events.DeliveryOutcome
import java.time.Instant

/**
 * Record of one delivery to a channel made by a step, with its result and the time it happened.
 */
data class ChannelDelivery(
    val channel: NotificationChannel,
    /** The delivering step's id. */
    val stepId: String,
    /** The delivering step's title. */
    val title: String,
    val result: DeliveryOutcome,
    val at: Instant,
)
