/*
 * Records one Autofocus run: start, night, duration in seconds, outcome, cause, optional trigger
 * and template names, and two night flags.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime

data class AutofocusRun(
    val start: LocalDateTime,
    val night: LocalDate,
    val durationSec: Double,
    val outcome: EntryStatus,
    val cause: AutofocusCause,
    val triggerName: String?,
    val templateName: String?,
    val midNight: Boolean,
    val imagingNight: Boolean,
)
