package com.taldarix.nightfront.astro

import com.taldarix.nightfront.forecast.ForecastSlot
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Per-night dark spans clipped to the window covered by the forecast slots. Each UTC date
 * present in the slots contributes its night span, trimmed to [first slot, last slot + step];
 * nights that fall outside the window or are degenerate are skipped. Without slots, the dark
 * span for [today] is returned.
 */
fun rangesFromSlots(
    slotSec: List<ForecastSlot>, location: Location, twilight: TwilightType, today: LocalDate,
): List<LongRange> {
    // Without slots, today's span is returned without catching failures or checking its length.
    if (slotSec.isEmpty()) return listOf(TwilightCalculator.nightSpan(today, location, twilight))
    val sorted = slotSec.sortedBy { it.epochSec }
    // The step is inferred from the first two sorted slots; a single slot assumes one hour.
    val step = if (sorted.size >= 2) sorted[1].epochSec - sorted[0].epochSec else 3_600L
    val slotStart = sorted.first().epochSec
    // Adding one step covers the whole interval of the last slot. Slots at 0 and 3600 give a
    // window ending at 7200.
    val slotEnd = sorted.last().epochSec + step
    val nights = slotSec.map {
        // Nights are keyed by the UTC date of each slot, whatever the location's own time zone.
        Instant.ofEpochSecond(it.epochSec).atZone(ZoneOffset.UTC).toLocalDate()
    }.distinct().sorted()
    return nights.mapNotNull { d ->
        val span = runCatching { TwilightCalculator.nightSpan(d, location, twilight) }
            .getOrNull() ?: return@mapNotNull null
        if (span.first <= 0L) return@mapNotNull null // degenerate span
        val first = span.first.coerceAtLeast(slotStart)
        val last = span.last.coerceAtMost(slotEnd)
        // A night lying entirely outside the slot window clips to an empty range and is skipped.
        if (first < last) first..last else null
    }
}

/**
 * Dark spans for the next [days] nights starting at [today]. Nights whose span fails, starts
 * at or before 0, or lasts less than 10 minutes are skipped.
 */
fun dailyRanges(
    today: LocalDate, days: Int, location: Location, twilight: TwilightType,
): List<LongRange> = (0 until days.coerceAtLeast(0)).mapNotNull { i ->
    val span = runCatching {
        TwilightCalculator.nightSpan(today.plusDays(i.toLong()), location, twilight)
    }.getOrNull() ?: return@mapNotNull null
    if (span.first <= 0L || span.last - span.first < 600) return@mapNotNull null
    span
}
