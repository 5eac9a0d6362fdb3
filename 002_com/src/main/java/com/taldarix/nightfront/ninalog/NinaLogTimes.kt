/*
 * Measures whole minutes from an instant to a local date-time, reading that date-time as UTC.
 */
package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Only whole minutes are kept, so 90 seconds gives 1, and a time before the instant gives a
 * negative count.
 */
fun minutesBetween(instant: Instant, time: LocalDateTime): Long = Duration.between(
    instant,
    time.toInstant(ZoneOffset.UTC),
).toMinutes()
