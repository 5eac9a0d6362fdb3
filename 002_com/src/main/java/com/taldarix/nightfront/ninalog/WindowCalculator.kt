package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.LocalDateTime

/** Turns a sequence of safety states into the intervals during which the state was unsafe. */
object WindowCalculator {
    /**
     * A safe transition within this long after a connection is taken as the state already in
     * force.
     */
    private val minGap: Duration = Duration.ofSeconds(60)

    fun toIntervals(
        states: List<SafetyState>,
        connectionTimestamps: List<LocalDateTime>
    ): List<Pair<LocalDateTime, LocalDateTime>> {
        if (states.isEmpty()) return emptyList()
        // Sequence breaks timestamp ties, so states logged in the same instant keep their log
        // order.
        val ordered = states.sortedWith(compareBy({ it.timestamp }, { it.sequence }))
        val first = ordered.first()
        // The state before the first entry: a safe transition shortly after a connection counts as already safe,
        // otherwise a transition implies the opposite state beforehand.
        var safe = if (first.transition && first.safe && connectionTimestamps.any {
                !it.isAfter(first.timestamp) && Duration.between(it, first.timestamp) <= minGap
            }) true else if (first.transition) !first.safe else first.safe
        // An unsafe initial state opens its interval at MIN; callers clamp it to the observed
        // range.
        var start = LocalDateTime.MIN
        val intervals = mutableListOf<Pair<LocalDateTime, LocalDateTime>>()
        for (state in ordered) {
            // Repeats of the current state are skipped, so duplicates never split an interval.
            if (state.safe == safe) continue
            if (!safe) intervals += start to state.timestamp
            start = state.timestamp
            safe = state.safe
        }
        // Still unsafe after the last state: the interval stays open to MAX.
        if (!safe) intervals += start to LocalDateTime.MAX
        return intervals
    }
}
