package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.LocalDateTime

/** First index whose element is not before [key]. */
fun lowerBound(list: List<LocalDateTime>, key: LocalDateTime): Int {
    var pos = 0
    var len = list.size
    while (pos < len) {
        // Shifting the sum unsigned keeps the midpoint correct even if pos + len overflows Int.
        val half = pos + len ushr 1
        if (list[half].isBefore(key)) {
            pos = half + 1
        } else {
            len = half
        }
    }
    return pos
}

/** First index of the sorted [ls] whose element is greater than [key]. */
fun lowerBoundLong(ls: LongArray, key: Long): Int {
    var pos = 0
    var len = ls.size
    while (pos < len) {
        val half = pos + len ushr 1
        // Equal elements are skipped, so the result is the first index strictly greater than key.
        if (ls[half] <= key) {
            pos = half + 1
        } else {
            len = half
        }
    }
    return pos
}

/** True when any element of the sorted [ls] lies strictly inside (start, end). */
fun existsBelow(ls: LongArray, start: Long, end: Long): Boolean {
    val i = lowerBoundLong(ls, start)
    // Only the element after start needs checking, because the array is sorted.
    return i < ls.size && ls[i] < end
}

/** Elapsed seconds between two local date-times. */
fun secondsBetween(start: LocalDateTime, end: LocalDateTime): Double =
    Duration.between(start, end).toNanos() / 1e9
