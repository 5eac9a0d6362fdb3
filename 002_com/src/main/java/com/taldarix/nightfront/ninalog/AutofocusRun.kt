package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime

/** One autofocus run, failures included. */
data class AutofocusRun(
    val start: LocalDateTime,
    val night: LocalDate,
    val durationSec: Double,
    val outcome: SpanOutcome,
    val cause: AutofocusTrigger,
    val triggerName: String?,
    val templateName: String?,
    val midNight: Boolean,
    val imagingNight: Boolean,
    /** The filter in the wheel when the run started, when the log names it. */
    val filter: String? = null,
)
