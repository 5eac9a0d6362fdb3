package com.taldarix.nightfront.ninalog

import java.time.Instant

/** A time span, open at either end, and the change that started it. */
data class Era(
    val from: Instant?,
    val until: Instant?,
    val startedBy: ChangePoint?,
) {
    /**
     * Half-open: an instant equal to from is covered, one equal to until is not.
     */
    fun covers(instant: Instant): Boolean =
        (from == null || !instant.isBefore(from)) && (until == null || instant.isBefore(until))
}
