package com.taldarix.nightfront.ninalog

import java.time.Instant

/** One window of constant equipment between its two change points. */
data class Era(
    /** The change point that opened the era; null when the era has no start. */
    val from: Instant?,
    /** The change point that closed the era; null when the era has no end. */
    val until: Instant?,
    /** The change point that opened it. */
    val startedBy: ChangePoint?,
) {
    /** True when [instant] falls inside this era: [from] inclusive, [until] exclusive. An instant that IS a change point therefore belongs to the next era. */
    fun contains(instant: Instant): Boolean =
        (from == null || !instant.isBefore(from)) && (until == null || instant.isBefore(until))
}
