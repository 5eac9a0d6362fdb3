package com.taldarix.nightfront.model

/**
 * The wall a reservation puts across one night: [start] to [end] (epoch seconds) on night
 * [nightIndex] of the session, whose dark range opens at [nightStart]. No other imaging may
 * overlap it.
 */
data class NightWindow(
    val reservation: Reservation,
    val nightIndex: Int,
    val start: Long,
    val end: Long,
    val nightStart: Long,
) {
    /** [start] and [end] under the names the sequence planner reads. */
    val startEpochSec: Long get() = start
    val endEpochSec: Long get() = end

    /** The wall's length in seconds. */
    val length: Long get() = end - start

    /** Seconds by which the wall overlaps [from] to [to]; 0 when they don't meet. */
    fun overlapSeconds(from: Long, to: Long): Long = (minOf(end, to) - maxOf(start, from)).coerceAtLeast(0L)
}
