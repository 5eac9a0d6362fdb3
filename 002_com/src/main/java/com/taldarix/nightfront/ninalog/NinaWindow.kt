/*
 * Time window with an optional label, tied to the SpanOutcome it came from.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

class NinaWindow(
    val label: String?,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val source: SpanOutcome
)
