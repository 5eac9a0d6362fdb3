package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.LocalDateTime

/**
 * Extracts dither-settle durations from PHD2 logs, sorted by time; non-positive durations are dropped.
 */
object Phd2SettleExtractor {

    /**
     * A null log gives an empty list; sessions merge, then sort by settle end.
     */
    fun extract(log: Phd2Log?): List<Phd2DitherSettle> =
        (log?.sessions.orEmpty()).flatMap { extractSession(it) }.sortedBy { it.at }

    fun extractSession(session: Phd2Session): List<Phd2DitherSettle> =
        session.dithers.mapNotNull { dither ->
            val settle = dither.settle ?: return@mapNotNull null
            val end = settle.ended ?: return@mapNotNull null  // open settle: nothing to close
            val succeeded = when (settle.outcome) {
                SettleOutcome.COMPLETE -> true
                SettleOutcome.FAILED -> false
                // An open outcome has no result, so it gives no sample even with an end stamp.
                SettleOutcome.OPEN -> return@mapNotNull null
            }
            val start = midpoint(dither.at)
            val at = midpoint(end)
            // Both ends use bracket midpoints: stamps 10:00:00/10:00:02 and 10:00:13/10:00:15 give
            // 13.0 seconds.
            val settleSec = Duration.between(start, at).toMillis() / 1_000.0
            // a non-positive duration is not a sample
            Phd2DitherSettle(at, settleSec, succeeded, session.file).takeIf { settleSec > 0.0 }
        }

    /** A bracketed event's single stamp: midway between its two timestamps, or the first alone. */
    fun midpoint(bracket: Phd2Bracket): LocalDateTime =
        bracket.before?.let { bracket.after.plus(Duration.between(bracket.after, it).dividedBy(2)) }
            ?: bracket.after
}
