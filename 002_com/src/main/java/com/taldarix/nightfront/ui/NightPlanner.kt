package com.taldarix.nightfront.ui

import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.resolveZoneId
import java.time.Instant
import java.time.LocalDate

/** Night-lifecycle and completion rules shared by the planning and night views. */

/** The default steps, 1 through 3. */
val defaultSteps = listOf(1, 2, 3)

/**
 * Today's local date at the location, or tomorrow once the astronomical night span computed for today has ended.
 * Falls back to today's date if the span can't be computed.
 */
fun observingDate(location: Location): LocalDate {
    val date = LocalDate.now(resolveZoneId(location))
    val window = runCatching {
        TwilightCalculator.nightSpan(date, location, TwilightType.ASTRONOMICAL)
    }.getOrNull()
    // The span's end is compared in epoch seconds. Once tonight's astronomical night is over, the
    // date moves to tomorrow. A failed computation keeps today.
    return if (window != null && Instant.now().epochSecond >= window.last) date.plusDays(1) else date
}

/**
 * Whether a target is wanted tonight: it must still want frames, must have no proposed runs pending, and the night
 * must be available or forced.
 */
fun isWanted(targetWantsFrames: Boolean, proposedRunsPending: Boolean, nightAvailable: Boolean, forced: Boolean): Boolean =
    targetWantsFrames && !proposedRunsPending && (nightAvailable || forced)

/** Accepted-over-planned across all of a target's listings; accepted is capped at planned per event. */
fun completionFraction(listings: List<ListingBuilder>): Double {
    val planned = listings.sumOf { listing -> listing.events.sumOf { it.plannedSeconds } }
    // Returns 0.0 when nothing is planned, including for an empty list, so there is never a
    // division by zero.
    if (planned == 0) return 0.0
    // Capping stops an over-collected event from hiding another event's shortfall. For example,
    // planned 3600/3600 with accepted 7200/0 gives 3600/7200 = 0.5, not 1.0.
    val accepted = listings.sumOf { listing -> listing.events.sumOf { minOf(it.acceptedSeconds, it.plannedSeconds) } }
    return accepted.toDouble() / planned.toDouble()
}

/** Cross-listing accepted/planned totals; accepted is capped at planned per event. */
fun totals(listings: List<ListingBuilder>): Pair<Int, Int> {
    val events = listings.flatMap { it.events }
    return events.sumOf { minOf(it.acceptedSeconds, it.plannedSeconds) } to events.sumOf { it.plannedSeconds }
}

/**
 * True when every listing has a room code, or when every event with planned time has nothing remaining.
 * An empty list gives false.
 */
fun hasPendingWork(listings: List<ListingBuilder>): Boolean {
    if (listings.isEmpty()) return false
    if (listings.all { it.hasRoomCode }) return true
    val planned = listings.flatMap { it.events }.filter { it.plannedSeconds > 0 }
    // Requiring some planned event means listings with no planned time never count as finished.
    return planned.isNotEmpty() && planned.all { it.remainingSeconds == 0 }
}

/**
 * A message naming the time still to collect, broken down per filter. null when [hasPendingWork] holds or nothing
 * remains.
 */
fun remainingMessage(listings: List<ListingBuilder>, name: String): String? {
    if (hasPendingWork(listings)) return null
    val total = listings.flatMap { it.events }
        .groupBy { it.filter }
        .mapValues { (_, events) -> events.sumOf { it.remainingSeconds } }
        .filter { it.value > 0 }
    val seconds = total.values.sum()
    if (seconds <= 0) return null
    // 5400 s formats as "1.5 h". The decimal separator follows the default locale.
    fun fmt(s: Int) = "%.1f h".format(s / 3600.0)
    val breakdown = total.entries.joinToString(", ") { "${it.key} ${fmt(it.value)}" }
    return "$name still has ${fmt(seconds)} to collect ($breakdown)."
}
