package com.taldarix.nightfront.ui

import com.taldarix.nightfront.transit.FloorClip
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.ranges.LongRange

/**
 * Word-forming for the transits panel. Everything here returns Strings.
 */
object TransitText {
    /**
     * Words for the block tags. A tag outside this map reads "Cannot reserve".
     */
    private val blockWords = mapOf(
        "before-planned-start" to "Outside darkness",
        "after-planned-end" to "Outside darkness",
        "outside-darkness" to "Outside darkness",
        "window-over" to "Ended",
        "below-altitude-floor" to "Below floor",
        "above-max-airmass" to "Airmass too high",
        "too-shallow" to "Too shallow",
        "overlaps-reservation" to "Overlaps a reservation",
        "crosses-meridian" to "Meridian",
    )

    /** Pulls the crossing time out of a meridian block's text, e.g. "meridian at 22:14 UTC". */
    private val meridianPattern = Regex("meridian at (\\d{2}:\\d{2}) UTC")

    fun blockReason(kind: String?, text: String?): String {
        // A null or unlisted kind misses the map and reads "Cannot reserve"; several tags share
        // "Outside darkness".
        val word = blockWords[kind] ?: return "Cannot reserve"
        return if (kind == "crosses-meridian" && text != null) {
            // Only the "HH:mm" between "meridian at" and " UTC" is kept, so "meridian at 22:14
            // UTC" gives "Meridian 22:14 UTC". Text that does not match, or no text at all, reads
            // plain "Meridian".
            val time = meridianPattern.find(text)?.groupValues?.get(1)
            if (time != null) "Meridian $time UTC" else "Meridian"
        } else {
            word
        }
    }

    /**
     * Where the transit crosses the altitude floor, and the span and share of
     * the transit with its baselines that reserving to the floor keeps.
     */
    fun describeFloorClip(
        clip: FloorClip,
        formatTime: (Long) -> String,
    ): String {
        val cuts = listOfNotNull(
            clip.aboveFromEpochSec?.let { "above it from ${formatTime(it)}" },
            clip.belowFromEpochSec?.let { "below it from ${formatTime(it)}" },
        )
        // The share is rounded to a whole percent: 0.874 gives "87 %" and 0.875 gives "88 %".
        return "${cuts.joinToString(", ")} — reserving to the floor holds " +
            "${formatTime(clip.startEpochSec)} – ${formatTime(clip.endEpochSec)}, " +
            "${Math.round(clip.observableFraction * 100)} % of the " +
            "transit and its baselines"
    }

    /**
     * [reason] unchanged without a floor clip; otherwise it names when the
     * target goes below the floor, or else until when it stays above it.
     */
    fun withFloorClip(
        reason: String,
        clip: FloorClip?,
        formatTime: (Long) -> String,
    ): String {
        if (clip == null) return reason
        val fromEpochSec = clip.belowFromEpochSec
        val toEpochSec = clip.aboveFromEpochSec
        // When both crossings are known, the one below the floor wins and reads "from". Only an
        // above crossing reads "until".
        return when {
            fromEpochSec != null -> "$reason from ${formatTime(fromEpochSec)}"
            toEpochSec != null -> "$reason until ${formatTime(toEpochSec)}"
            else -> reason
        }
    }

    /** "23 min". */
    fun formatMinutes(minutes: Int): String = "$minutes min"

    /**
     * Site name, second label and dark range joined by " · ". A blank name
     * reads "(unnamed site)"; a blank label or a missing dark range is left out.
     */
    fun siteLabel(
        name: String,
        separationLabel: String,
        darkRange: String?,
    ): String = listOf(
        name.ifBlank { "(unnamed site)" },
        separationLabel.ifBlank { null },
        darkRange?.let { "dark $it" },
    ).filterNotNull().joinToString(" · ")

    /**
     * Times show whole minutes only, start then end with an en dash. range.last is the end, so
     * 0..3600 in UTC reads "00:00–01:00".
     */
    fun formatTimeRange(
        range: LongRange,
        zone: ZoneId,
        withZone: Boolean = false,
    ): String {
        // The zone abbreviation, when asked for, is that of the range's end.
        val clock = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
        val letters = DateTimeFormatter.ofPattern("zzz").withZone(zone)
        val end = Instant.ofEpochSecond(range.last)
        val text = "${clock.format(Instant.ofEpochSecond(range.first))}–${clock.format(end)}"
        return if (withZone) "$text ${letters.format(end)}" else text
    }

    /** "Back to 2026-07-15, the night the plan starts (Setup page)" - the link's caption. */
    fun backToPlanStart(night: LocalDate): String =
        "Back to $night, the night the plan starts (Setup page)"

    /** "the transit elements cache elements.tsv could not be examined (Permission denied)". */
    fun describeCacheFailure(fileName: String, error: Exception): String =
        "the transit elements cache $fileName could not be examined " +
            "(${error.message ?: error::class.simpleName})"

    /**
     * Why a transit cannot be reserved with [hostName] as its host; the
     * separation from the star is named when it is at least an arcminute.
     */
    fun describeHostConflict(hostName: String, separationDeg: Double, message: String): String {
        // 1/60 of a degree is one arcminute; anything closer names no separation. Locale.ROOT
        // keeps a decimal point, so 0.5 reads "0.50°".
        val close = if (separationDeg < 1.0 / 60.0) "" else
            ", which is %.2f° from the star".format(Locale.ROOT, separationDeg)
        return "Cannot be reserved with \"$hostName\" as the host$close: $message. " +
            "Move that target onto the star or rename it."
    }

    /** "3 planets skipped: their elements could not be predicted." */
    fun describeSkipped(count: Int): String {
        // Only exactly one is singular, so 0 reads "0 planets".
        val plural = if (count == 1) "" else "s"
        return "$count planet$plural skipped: their elements could not be predicted."
    }

    /** "4 candidates, 2 reservable". */
    fun describeCandidates(found: Int, reservable: Int): String =
        "$found candidate${if (found == 1) "" else "s"}, $reservable reservable"

    /** "it overlaps the reservation for HD 209458 22:14–23:50". */
    fun describeOverlap(planetName: String, range: String): String =
        "it overlaps the reservation for $planetName $range"

    /** "Cannot be reserved: it overlaps the reservation for HD 209458 22:14–23:50." */
    fun describeUnreservable(reason: String): String =
        "Cannot be reserved: $reason."

    /**
     * What a reservation became: the planet and its time range, whether the
     * target was added or already listed, the import's own words if any, and
     * a note when that night is not being planned.
     */
    fun describeReservation(
        planetName: String,
        timeRange: String,
        target: String,
        created: Boolean,
        planDatum: String?,
        timesImported: String?,
    ): String = buildString {
        // Sentences run in a fixed order: the reservation, the target, the import's words, then
        // the off-plan note.
        append("Reserved $planetName, $timeRange.")
        if (created) {
            append(" $target added to Active targets, with no integration of its own.")
        } else {
            append(" $target, already on your list, holds the window.")
        }
        if (timesImported != null) append(" $timesImported.")
        // Only the exact "off-plan" datum adds the note; null or any other value adds nothing.
        if (planDatum == "off-plan") {
            append(" That night is not being planned, so no plan changes yet.")
        }
    }

    /** A column label with its sort hint. */
    fun withSortHint(label: String): String = "$label · click to sort"

    /**
     * A null exception message falls back to the exception's class name.
     */
    fun describePredictionFailure(error: Exception): String =
        "The night's transits could not be predicted " +
            "(${error.message ?: error::class.simpleName}). Nothing is listed."

    /**
     * Locale.ROOT keeps the decimal point whatever the user's locale, so 51.5 and -0.12 read
     * "51.50°, -0.12°". The dark text appears only with a dark range.
     */
    fun describeSite(latitude: Double, longitude: Double, darkRange: String?): String =
        "Site at %.2f°, %.2f°, with this rig's horizon".format(Locale.ROOT, latitude, longitude) +
            (darkRange?.let { ". Dark $it UTC, under the Setup page's twilight setting" } ?: "")

    fun describeElements(reports: List<FetchReport>, reverent: Int): String {
        // With no reports nothing else is said, not even the night's own count.
        if (reports.isEmpty()) return "Elements: none cached"
        // A fetch date shared by all sources is shown once at the end; otherwise
        // each source carries its own.
        val datumDate = reports.map { it.fetchedDate }.distinct().singleOrNull()
        // With a shared date each source reads "name count"; otherwise it reads "name count
        // (date)".
        fun one(report: FetchReport) =
            "${report.source} ${report.planetCount}" +
                (datumDate?.let { "" } ?: " (${report.fetchedDate})")
        val sources = reports.joinToString(" · ") { one(it) }
        // This adds every skipped count of every source plus the night's own. Skips of 3 and 2 in
        // one source, 1 in another, and a night count of 4 give 10.
        val rejected = reports.sumOf { amount -> amount.skipped.values.sum() } + reverent
        // Under Locale.ROOT, "%,d" groups thousands with a comma, so 1234 reads "1,234 left out".
        // A total of zero adds nothing.
        val total = if (rejected > 0) String.format(Locale.ROOT, " · %,d left out", rejected) else ""
        val dated = datumDate?.let { " ($it)" } ?: ""
        return "Elements: $sources$dated$total"
    }

    /**
     * What the fetch left out, per source with counts by reason, then the
     * night's own count and the sources' credits.
     */
    fun describeLeftOut(reports: List<FetchReport>, reverent: Int): String = buildString {
        // Sources that skipped nothing get no line.
        for (report in reports.filter { it.skipped.values.sum() > 0 }) {
            append("${report.source} left out: ")
            // Reasons run from most to fewest skipped; ties keep the map's own order.
            append(report.skipped.entries.sortedByDescending { it.value }
                .joinToString(", ") { "${it.value} ${it.key}" })
            append(".\n")
        }
        // The night's own count gets a line only when positive. The credits always close the text.
        if (reverent > 0) append(describeLeftOutNight(reverent)).append('\n')
        append(
            "Transit elements: ExoClock; NASA Exoplanet Archive. " +
                "Both are cited and cached; neither states terms of use, " +
                "so they are fetched only when you press Refresh."
        )
    }

    /** Planets left out this night because their ephemeris uncertainty outlasts the darkness. */
    fun describeLeftOutNight(night: Int): String =
        "This night: $night planet${if (night == 1) "" else "s"} left out, " +
            "the ephemeris uncertainty alone longer than the darkness."

    val rigNote: String
        get() = "On: a window must stay 15 min clear of the meridian. " +
            "Off: it can cross, and NINA's meridian flip may run during the " +
            "transit. Remembered for this rig."
}
