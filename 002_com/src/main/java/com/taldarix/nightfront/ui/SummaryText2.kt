package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.Planner
import com.taldarix.nightfront.discovery.DiscoveryScreener
import com.taldarix.nightfront.discovery.SmallBodyWindow
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Wording for the comet and asteroid summary's supporting copy, kept as pure functions.
 */
object SummaryText2 {
    /** "May 12" without the year. */
    private val monthDayFormat = DateTimeFormatter.ofPattern("MMM d", Locale.US)

    /** "May 12, 2026" with its year. */
    private val monthDayYearFormat = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)

    /**
     * A night more than this many days from the orbit's epoch is not trusted, so a row whose
     * nights reach past it is marked `?`.
     */
    private fun fetchWindowDays(): Long = 180.0.roundToLong()

    /**
     * The Peak cell: the magnitude to one decimal, or a dash and warning sign when there is none,
     * followed by `?` when some of the row's nights are unreliable.
     */
    fun peakLabel(row: SmallBodyWindow): String =
        (row.peakMagnitude?.let { String.format(Locale.ROOT, "%.1f", it) } ?: "\u2014\u26a0") +
            if (row.hasUnknownNights) "?" else ""

    /**
     * The note for rows marked `?`, counted for "N rows marked". Null when none are.
     */
    fun rowsMarkedNote(rowsMarked: Int): String? {
        // A count of zero or below gives no note at all.
        if (rowsMarked <= 0) return null
        val suffix = if (rowsMarked == 1) "" else "s"
        // One row takes "uses" and several take "use", so 1 gives "1 row marked ? uses" and 3 give
        // "3 rows marked ? use".
        val them = if (rowsMarked == 1) "s" else ""
        return "$rowsMarked row$suffix marked ? use$them JPL's orbit more than ${fetchWindowDays()} " +
            "days from some nights and may be far off; Add fetches a current one."
    }

    fun configLabel(targetLabel: String): String = "In this config as $targetLabel"

    /** The help text for the Peak column. */
    fun peakMagnitudeHelp(): String {
        // This is the same day count that rowsMarkedNote uses, so the help and the note quote one
        // figure.
        val days = fetchWindowDays()
        return "Brightest predicted total magnitude at dusk on a qualifying night; smaller is " +
            "brighter. ?: the orbit is more than $days days from some of the row's nights"
    }

    /**
     * The when over the enum is exhaustive, so a new TargetKind will not compile until it gets a
     * label here.
     */
    fun sourceKindLabel(kind: TargetKind): String =
        when (kind) {
            TargetKind.Comets -> "Comets"
            TargetKind.Asteroids -> "Asteroids"
            TargetKind.Both -> "Both"
        }

    /**
     * The same rule applies: every SortKey needs a label here and a help text in sortKeyHelp.
     */
    fun sortKeyLabel(key: SortKey): String =
        when (key) {
            SortKey.Object -> "Object"
            SortKey.Q -> "q"
            SortKey.On -> "On"
            SortKey.Nights -> "Nights"
            SortKey.Best -> "Best"
            SortKey.Peak -> "Peak"
        }

    /** A sortable header: the key's label, with an arrow for its direction when it is the active sort. */
    fun sortHeaderLabel(
        key: SortKey,
        active: Boolean,
        descending: Boolean,
    ): String = if (!active) sortKeyLabel(key) else "${sortKeyLabel(key)} ${if (descending) "▴" else "▾"}"

    fun sortKeyHelp(key: SortKey): String =
        when (key) {
            SortKey.Object -> "SBDB's designation and name"
            SortKey.Q -> "Perihelion distance, AU"
            SortKey.On -> "The night of the peak"
            SortKey.Nights -> "Nights above the floor in darkness, no fainter than the limit"
            SortKey.Best -> "The month with the most such nights"
            // This shares peakMagnitudeHelp, so the column help and this text cannot differ.
            SortKey.Peak -> peakMagnitudeHelp()
        }

    // ---- Sources ----------------------------------------------------------------------------

    private fun kindPlural(kind: String): String = if (kind == "asteroid") "asteroids" else "comets"

    private fun listName(kind: String): String = if (kind == "asteroid") "asteroid list" else "comet list"

    /** Both lists, each with its fetch age or that it has none. */
    fun sourceSummary(snapshot: DiskSnapshot): String =
        listOf("comet", "asteroid").joinToString(" \u00b7 ") { kind ->
            snapshot.stampFor(kind)?.let { "${kindPlural(kind)} fetched ${it.formattedDownloaded()}" }
                ?: "${kindPlural(kind)} not fetched"
        }

    /** The source summary followed by the database the lists come from. */
    fun sourceDescription(snapshot: DiskSnapshot): String = "${sourceSummary(snapshot)} \u00b7 JPL Small-Body Database"

    /**
     * The fetch criteria and what the last fetch of each kind brought back.
     */
    fun fetchSummary(snapshot: DiskSnapshot): String {
        val text = StringBuilder()
        text.append("Comets: every comet JPL lists")
        text.append(", fragments left out")
        // Both limits go through formatNumber, so they read "H ≤ 10" and "under 5 AU" with no
        // ".0".
        text.append(
            ". Asteroids: H \u2264 ${formatNumber(10.0)}, " +
                "perihelion under ${formatNumber(5.0)} AU.",
        )
        // There is one line per stored stamp, in the snapshot's order; with no stamps only the
        // criteria are given.
        for (stamp in snapshot.stamps) {
            val heading = kindPlural(stamp.kind).replaceFirstChar(Char::uppercase)
            // Under Locale.ROOT, %,d groups thousands with commas, so 12345 gives "12,345 listed".
            text.append("\n" + "$heading: %,d listed".format(Locale.ROOT, stamp.rowCount))
            if (stamp.skippedCount > 0) text.append(", %,d skipped (numbers that do not parse)".format(Locale.ROOT, stamp.skippedCount))
            text.append('.')
        }
        return text.toString()
    }

    // ---- Notes and summaries ----------------------------------------------------------------

    fun anyListFlagged(snapshot: DiskSnapshot): Boolean = snapshot.stamps.any { it.hasCustomBounds }

    /** The faintest absolute magnitude to which asteroids are fetched. */
    fun faintLimit(): Double = 13.0

    /**
     * The note for a source using asteroids when the peak cutoff reaches beyond the faint limit,
     * since fainter asteroids are not fetched; else null.
     */
    fun fetchLimitNote(
        peakCutoff: Double?,
        kind: TargetKind,
    ): String? =
        if (peakCutoff != null && peakCutoff > faintLimit() && kind != TargetKind.Comets) {
            "Asteroids fainter than about ${formatNumber(faintLimit())} are not fetched"
        } else {
            null
        }

    /** Objects the loader counted but left out because their orbits could not be computed. */
    fun skippedNote(skipped: Int): String? = if (skipped <= 0) null else "$skipped object${if (skipped == 1) "" else "s"} skipped: their orbits could not be computed."

    /** How many rows are listed, out of how many were loaded. */
    fun listedCount(
        listed: Int,
        loaded: Int,
    ): String = if (listed == loaded) "$loaded listed" else "$listed of $loaded listed"

    /**
     * The designation, followed by the name when one is given that differs from it.
     */
    fun distinctLabel(
        designation: String,
        fullName: String,
    ): String = if (fullName.isBlank() || fullName == designation) designation else "$designation \u00b7 $fullName"

    /** One row's detail line, built only from fields it carries. */
    fun detailLine(row: SmallBodyWindow): String {
        // The value is read as a Julian date and shown as "epoch <date>"; when it is null this
        // part is left out.
        val findA =
            row.row.elementsMagnitude
                ?.let { "epoch " + julianDayToDate(it) }
        val unknownNights =
            if (row.hasUnknownNights) {
                "position unreliable on ${row.unknownNights} of ${row.nights} " +
                    "night${if (row.nights == 1) "" else "s"}"
            } else {
                null
            }
        // Without a peak magnitude no brightness facts are given, but the epoch and
        // unreliable-night parts still are.
        if (row.visibilityOnly || row.peakMagnitude == null) {
            return listOfNotNull("JPL gives no brightness law: visibility only", findA, unknownNights)
                .joinToString(" \u00b7 ")
        }
        // Rows outside the comet law show H and G, with G falling back to 0.15 marked assumed;
        // comet-law rows show M1 and K1. A missing value prints an em dash.
        val facts =
            if (!Planner.usesCometLaw(with(DiscoveryScreener) { row.row.toMotionConfig() })) {
                "H ${formatDecimal2(row.row.h)} \u00b7 G " +
                    (row.row.g?.let { formatDecimal2(it) } ?: "${formatDecimal2(0.15)} (assumed)")
            } else {
                "M1 ${formatDecimal2(row.row.m1)} \u00b7 K1 ${formatDecimal2(row.row.k1)}"
            }
        // listOfNotNull drops absent parts, so no separator is left dangling.
        return listOfNotNull(facts, findA, unknownNights).joinToString(" \u00b7 ")
    }

    /**
     * A value to two decimals, trailing zeros trimmed (10.50->10.5, 10.00->10.0) and no units:
     * the label names them. Em dash when absent.
     */
    private fun formatDecimal2(value: Double?): String {
        // 10.50 formats to "10.50" and trims to "10.5"; 10.00 trims to "10." and gets one zero
        // back below.
        val trimmed = value?.let { String.format(Locale.ROOT, "%.2f", it).trimEnd('0') } ?: return "—"
        return if (trimmed.endsWith('.')) "${trimmed}0" else trimmed
    }

    /** Julian date -> its calendar date in UTC. */
    private fun julianDayToDate(jd: Double): LocalDate {
        // This is the Julian date of the Unix epoch; JD 2,451,545.0 lies 10,957.5 days after it,
        // which is 946,728,000 s.
        val epochJd = 2_440_587.5
        // The value is rounded to whole seconds, and the fraction of the day then decides the UTC
        // date.
        val seconds = Math.round((jd - epochJd) * 86_400.0)
        return Instant
            .ofEpochSecond(seconds)
            .atOffset(ZoneOffset.UTC)
            .toLocalDate()
    }

    /**
     * "May 12, 2026" for one day, "May 12 – Jun 15, 2026" within one year, and both years in
     * full across years.
     */
    fun dateRange(
        start: LocalDate,
        end: LocalDate,
    ): String =
        when {
            // A single day keeps its year; within one year only the end date carries it; across
            // years both dates do.
            start == end -> monthDayYearFormat.format(start)
            start.year != end.year -> monthDayYearFormat.format(start) + " – " + monthDayYearFormat.format(end)
            else -> monthDayFormat.format(start) + " – " + monthDayFormat.format(start).let { monthDayYearFormat.format(end) }
        }

    /**
     * Month name, year-suffixed only when the span of [rows] days from [first] covers that month
     * more than once.
     */
    fun monthLabel(
        month: YearMonth,
        first: LocalDate,
        rows: Int,
    ): String {
        val name = month.month.getDisplayName(TextStyle.SHORT, Locale.US)
        // A rows value of zero or below is treated as one day, and 400 rows from mid-January end
        // in the following February.
        val last = first.plusDays((rows - 1).toLong().coerceAtLeast(0))
        var current = YearMonth.from(first)
        var sameName = 0
        while (current <= YearMonth.from(last)) {
            // Months are counted by name, not year, so in a 400-day span January and February each
            // count twice and get the year suffix.
            if (current.month == month.month) sameName++
            current = current.plusMonths(1)
        }
        return if (sameName > 1) "$name ${month.year}" else name
    }

    // ---- Load and update outcomes -----------------------------------------------------------

    /** The failure of examining the cache itself. */
    fun cacheErrorMessage(cause: Exception): String {
        val detail = cause.message ?: cause::class.simpleName
        return "the small-body cache could not be examined ($detail)"
    }

    /** A screen that failed: say so and that nothing was listed. */
    fun screenErrorMessage(cause: Exception): String {
        val detail = cause.message ?: cause::class.simpleName
        return "The comets and asteroids could not be screened ($detail). Nothing is listed."
    }

    /**
     * A refresh failed: name which list could not be fetched and why, and say that the list
     * fetched last is kept.
     */
    fun fetchFailureMessage(failures: List<Pair<String, String>>): String {
        // failures must not be empty, because single() throws on an empty list; any count above
        // one is worded as both lists.
        val what = if (failures.size > 1) "comet and asteroid lists" else listName(failures.single().first)
        // Identical reasons are shown once, and distinct ones are joined with "; ".
        val why = failures.map { it.second }.distinct().joinToString("; ")
        return "Could not fetch the $what ($why); the last one fetched is kept."
    }

    /**
     * Whole values print without a decimal (10.0 gives "10"); others keep Double's form (13.5
     * gives "13.5").
     */
    private fun formatNumber(value: Double): String = if (value == Math.rint(value)) value.toLong().toString() else value.toString()
}
