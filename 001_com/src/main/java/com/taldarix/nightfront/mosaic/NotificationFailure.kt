/*
 * Holds one failure record: message and instant, with channel and step optional.
 */
package com.taldarix.nightfront.mosaic

import java.time.Instant

data class NotificationFailure(
    val channel: NotificationChannel?,
    val stepId: String?,
    val message: String,
    val at: Instant,
)
