package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.LocalDateTime

/** First index whose element is not before [key]. */
fun List<LocalDateTime>.lowerBound(key: LocalDateTime): Int {
    var pos = 0
    var len = size
    while (pos < len) {
        // Shifting the sum unsigned keeps the midpoint correct even if pos + len overflows Int.
        val half = pos + len ushr 1
        if (this[half].isBefore(key)) {
            pos = half + 1
        } else {
            len = half
        }
    }
    return pos
}

/** First index of this sorted array whose element is greater than [key]. */
fun LongArray.lowerBoundLong(key: Long): Int {
    var pos = 0
    var len = size
    while (pos < len) {
        val half = pos + len ushr 1
        // Equal elements are skipped, so the result is the first index strictly greater than key.
        if (this[half] <= key) {
            pos = half + 1
        } else {
            len = half
        }
    }
    return pos
}

/** True when any element of this sorted array lies strictly inside (start, end). */
fun LongArray.existsBelow(start: Long, end: Long): Boolean {
    val i = lowerBoundLong(start)
    // Only the element after start needs checking, because the array is sorted.
    return i < size && this[i] < end
}

/** Elapsed seconds between two local date-times. */
fun secondsBetween(start: LocalDateTime, end: LocalDateTime): Double =
    Duration.between(start, end).toNanos() / 1e9
