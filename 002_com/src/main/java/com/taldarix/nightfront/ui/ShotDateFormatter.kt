/*
 * Turns capture instants or dates into short labels by converting each to a calendar date in a
 * zone, then comparing it with today or spanning the earliest and latest dates.
 */
package com.taldarix.nightfront.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Plain-English dates for the shot-date line under each target name, e.g. "shot 2026-05-26 · 4 days ago".
 * The grain is a calendar day in the given zone.
 */
object ShotDateFormatter {
    fun describeInstant(instant: Instant?, today: LocalDate, zone: ZoneId): String {
        // A null instant returns the unknown label before any zone conversion.
        val date = instant?.atZone(zone)?.toLocalDate() ?: return "date unknown"
        return "shot $date · ${daysAgoLabel(date, today)}"
    }

    fun describeDate(date: LocalDate?, today: LocalDate): String = when (date) {
        null -> "date unknown"
        else -> "shot $date · ${daysAgoLabel(date, today)}"
    }

    fun describeRange(times: Collection<Instant?>, zone: ZoneId): String {
        val dates = times.mapNotNull { it?.atZone(zone)?.toLocalDate() }
        if (dates.isEmpty()) return "date unknown"
        val earliest = dates.min()
        val latest = dates.max()
        // Instants that fall on one local day collapse to a single date, e.g. shots at 22:00 and
        // 23:30 the same evening.
        return if (earliest == latest) "shot $earliest" else "shot $earliest to $latest"
    }

    fun daysAgoLabel(captured: LocalDate, today: LocalDate): String {
        val ago = ChronoUnit.DAYS.between(captured, today)
        return when {
            // A zero gap and a negative gap (capture dated after today, e.g. -1) both read as
            // today.
            ago <= 0L -> "today"
            ago == 1L -> "1 day ago"
            else -> "$ago days ago"
        }
    }
}
