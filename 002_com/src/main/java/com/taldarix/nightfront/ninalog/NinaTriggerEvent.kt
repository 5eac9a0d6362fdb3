package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/**
 * A trigger event as logged by NINA. [kind] tells whether the trigger started or failed.
 */
data class NinaTriggerEvent(
    val seq: Long,
    val at: LocalDateTime,
    val kind: TriggerEventKind, // STARTED | FAILED
    val trigger: String,        // trigger name
    val category: String?,      // category, or null if none
    val detail: String,
)
