package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.LocalDateTime

/** Index of the first entry of the sorted [list] that is not before [time]. */
fun lowerBoundIndex(list: List<LocalDateTime>, time: LocalDateTime): Int {
    var low = 0
    var high = list.size
    while (low < high) {
        // Unsigned shift keeps the midpoint correct even if the sum overflows Int.
        val mid = (low + high) ushr 1
        if (list[mid].isBefore(time)) {
            low = mid + 1
        } else {
            high = mid
        }
    }
    // For [1,3,3,5] and time 3 this returns 1. It returns list.size when every entry is earlier.
    return low
}

/** Seconds from [start] to [end]. */
fun secondsBetween(start: LocalDateTime, end: LocalDateTime): Double =
    Duration.between(start, end).toNanos() / 1e9
