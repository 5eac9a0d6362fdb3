package com.taldarix.nightfront.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Captions for the schedule screens.
 */
object SummaryText {

    /** The schedule heading: the date alone, or the first and last night with the night count. */
    fun describeSchedule(ranges: List<LongRange>, zone: ZoneId, date: LocalDate): String {
        // With zero or one range, the given date is shown and the ranges are not read.
        if (ranges.size <= 1) return "Schedule — $date"
        // First and last are taken in list order. The caption reads earliest to latest only when
        // the list is sorted by start.
        val first = startDate(zone, ranges.first())
        val last = startDate(zone, ranges.last())
        return "Schedule — $first – $last  (${ranges.size} nights)"
    }

    /** Confirmation text for deleting a plan. */
    fun describeDeletion(planName: String): String =
        "\"$planName\" and its edit history will be deleted. " +
            "Other plans are unaffected."

    /** The priority order caption, noting when no priority order is in use. */
    fun describePriority(enabled: Boolean, text: String): String =
        if (enabled) "Priority order: $text" else "No priority order (Targets page): $text"

    /** Label for a config asking for `count` nights that the picker does not offer. */
    fun describePendingNights(count: Int): String =
        "This config asks for $count nights; it is kept until you pick a chip."

    /**
     * The panel hand-off caption. `quarterHours` counts 15-minute steps and is shown in minutes
     * below an hour, otherwise in hours and the remaining minutes.
     */
    fun describePanelHandOff(quarterHours: Int): String = when {
        // Zero or a negative count means hand off with no lag at all.
        quarterHours <= 0 -> "Hand a panel on as soon as a sibling is further behind"
        // Below an hour the caption is in minutes, so 3 gives 45 min.
        quarterHours < 4 -> "Hand a panel off when a sibling falls ${quarterHours * 15} min behind"
        // Whole hours drop the minutes, so 8 gives "2 h". Otherwise 9 gives "2 h 15 min".
        quarterHours % 4 == 0 -> "Hand a panel off when a sibling falls ${quarterHours / 4} h behind"
        else -> "Hand a panel off when a sibling falls ${quarterHours / 4} h ${quarterHours % 4 * 15} min behind"
    }

    /** The rules are summed, so the caption names the highest possible total. */
    fun describeMaxScore(score: Double): String =
        "Rule scores are summed: the highest possible total is %.2f.".format(score)

    /** ≤ for an upper limit, ≥ for a lower one. */
    private fun comparisonSymbol(atMost: Boolean): String = if (atMost) "≤" else "≥"

    /** The moon limit caption, with ≤/≥ matching the toggle. */
    fun describeMoonLimit(percent: Int, atMost: Boolean): String =
        "Moon down or ${comparisonSymbol(atMost)} $percent% lit"

    /** The moon filter caption. */
    fun describeMoonFilters(percent: Int, atMost: Boolean): String {
        // This matches comparisonSymbol, so "at most" pairs with ≤ and "at least" with ≥.
        val operator = if (atMost) "at most" else "at least"
        return "Prefer these filters while the moon is down or $operator $percent% lit"
    }

    /** The date a range starts on, in the given zone. */
    private fun startDate(zone: ZoneId, range: LongRange): LocalDate =
        Instant.ofEpochSecond(range.first).atZone(zone).toLocalDate()
}
