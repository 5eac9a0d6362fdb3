/*
 * Planned start-to-end time window; target may be null, source may not.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

data class PlannedWindow(
    val target: String?,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val source: String,
)
