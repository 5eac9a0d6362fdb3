package com.taldarix.nightfront.processing

import java.time.Instant

/**
 * Retained masters, oldest-first. `latest` is the current state; `timed` carries
 * entries with their scan times so the masters in effect at a given instant can
 * be resolved.
 */
data class MastersHistory(
    val latest: RecordedMasters?,
    val timed: List<Timed>,
) {
    data class Timed(val at: Instant, val masters: RecordedMasters)

    /** The newest masters retained strictly before [instant], or null when nothing earlier is retained. */
    fun mastersAt(instant: Instant): RecordedMasters? =
        timed.lastOrNull { it.at < instant }?.masters

    /**
     * Adds [masters] as the newest state at [lastScanUtc]. When [lastScanUtc] is null,
     * [masters] becomes the latest state with an empty timeline. Null masters reset
     * to [EMPTY].
     */
    fun withMasters(masters: RecordedMasters?, lastScanUtc: Instant?): MastersHistory {
        // Null masters clear both the latest state and the whole timeline.
        if (masters == null) return EMPTY
        // A null scan time also drops the existing timeline.
        if (lastScanUtc == null) return MastersHistory(latest = masters, timed = emptyList())
        // Appends without sorting. mastersAt depends on timed staying oldest-first, so scan times
        // have to arrive in increasing order.
        val appended = timed + Timed(lastScanUtc, masters)
        return MastersHistory(latest = masters, timed = appended)
    }

    companion object {
        /** No retained masters. */
        val EMPTY = MastersHistory(latest = null, timed = emptyList())
    }
}
