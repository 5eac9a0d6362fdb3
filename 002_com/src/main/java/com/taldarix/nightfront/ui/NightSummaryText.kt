package com.taldarix.nightfront.ui

import com.taldarix.nightfront.forecast.ForecastHistory
import com.taldarix.nightfront.ninalog.BandComparison
import com.taldarix.nightfront.ninalog.BlockSubs
import com.taldarix.nightfront.ninalog.ForecastAnalyzer
import com.taldarix.nightfront.ninalog.ForecastBlock
import com.taldarix.nightfront.ninalog.ForecastCoverage
import com.taldarix.nightfront.ninalog.NightForecast
import com.taldarix.nightfront.ninalog.NightReportBuilder
import com.taldarix.nightfront.ninalog.SeeingBand
import com.taldarix.nightfront.ninalog.SeeingSummary
import com.taldarix.nightfront.ninalog.SourceSummary
import com.taldarix.nightfront.ninalog.StoredNightForecast
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Plain-language framing of the forecast-versus-actual analysis: what the numbers
 * mean, and what was actually used to form the forecast.
 */
object NightSummaryText {

    private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")

    /** A forecast source id as a short, plain label. */
    fun sourceLabel(source: String, staleCacheTag: String? = null): String =
        when (source) {
            "astrospheric" -> "Astrospheric"
            "7timer" -> "7Timer"
            "stale-cache" ->
                "Stale cache" + (staleCacheTag?.let { " ($it)" } ?: "")
            "none" -> "None"
            else -> source
        }

    /** A night's forecast coverage as a short label. */
    fun describeBasis(basis: ForecastCoverage): String =
        when (basis) {
            ForecastCoverage.DIRECT -> "Measured cloud"
            ForecastCoverage.INDIRECT -> "No measured cloud"
            ForecastCoverage.WEATHERLESS -> "Planned without weather"
            ForecastCoverage.NO_RECORD -> "No forecast kept"
            ForecastCoverage.NOT_COVERED -> "Forecast did not reach the night"
            ForecastCoverage.NO_HISTORY -> "No forecast history"
        }

    /** A night's selection line: its date and its coverage. */
    fun describeNight(bs: NightForecast): String =
        "Night ${bs.night} · ${describeBasis(bs.basis)}"

    /**
     * Plain language for what the night's forecast could be compared against,
     * or why there is no comparison.
     */
    fun explainNight(bs: NightForecast): String = when (bs.basis) {
        ForecastCoverage.DIRECT ->
            "Forecast against the Observing Conditions device's cloud, block by block."
        // Order matters: a night with a conditions file reads as "reported no cloud" even when
        // some files were unreadable; collectNotes adds the unreadable-file note for that case.
        ForecastCoverage.INDIRECT -> when {
            bs.conditionsFile ->
                "The Observing Conditions device reported no cloud: the forecast beside " +
                    "Unsafe time and the subs."
            // Reached only without a conditions file, which is exactly when collectNotes gives no
            // unreadable-file note.
            bs.conditionsUnreadable > 0 ->
                "No Observing Conditions readings could be read: the forecast beside " +
                    "Unsafe time and the subs."
            else ->
                "No Observing Conditions readings: the forecast beside Unsafe time and the subs."
        }
        ForecastCoverage.WEATHERLESS ->
            "Planned without weather (forecast source None): nothing to compare."
        ForecastCoverage.NO_RECORD ->
            if (bs.skippedHistoryLines > 0) {
                val only = if (bs.otherSiteRecords > 0) "No forecast was found for this night at " +
                    "its site (only for another site); " else "No forecast was found for this " +
                    "night; "
                only + "${lineCount(bs.skippedHistoryLines)} of the forecast history could not " +
                    "be read."
            } else {
                if (bs.otherSiteRecords > 0) "No forecast was kept for this night at its site " +
                    "(only for another site)."
                else "No forecast was kept for this night."
            }
        ForecastCoverage.NOT_COVERED ->
            "The forecast kept for this night did not reach its darkness."
        ForecastCoverage.NO_HISTORY ->
            "No forecast history beside this config: nights before it was kept have none."
    }

    private fun lineCount(n: Int): String = "$n line" + if (n == 1) "" else "s"

    /**
     * The forecast history lines that could not be read or were of an unknown
     * kind, as one note. Returns null when there are none.
     */
    fun describeHistoryIssues(f: ForecastHistory.HistoryLoad): String? {
        // listOfNotNull drops the zero-count parts, so each note appears only when its count is
        // non-zero.
        val parts = listOfNotNull(
            if (f.malformedLines == 0) null else
                "${lineCount(f.malformedLines)} of the forecast history could not be read " +
                    "and were skipped; a night they held may show no forecast.",
            if (f.unknownLines == 0) null else
                "${lineCount(f.unknownLines)} of a kind this build does not know " +
                    (if (f.unknownLines == 1) "was" else "were") + " ignored.",
        )
        // Null rather than an empty string, so callers can omit the note.
        return if (parts.isEmpty()) null else parts.joinToString(" ")
    }

    /**
     * Notes for the conditions section: things true of this night that shape
     * what is shown but are not part of the basis line. The conditions-file and
     * Safety Monitor notes apply only to DIRECT and INDIRECT nights. Empty means
     * no notes.
     */
    fun collectNotes(bs: NightForecast): List<String> = buildList {
        if (bs.governing > 1) {
            add(
                "A replan's forecast took over from its fetch time: " +
                    "${bs.governing} forecasts govern this night.",
            )
        }
        // Requires the conditions file, so the unreadable count is never reported twice alongside
        // explainNight's wording.
        if (bs.conditionsFile && bs.conditionsUnreadable > 0 &&
            (bs.basis == ForecastCoverage.DIRECT ||
                bs.basis == ForecastCoverage.INDIRECT)
        ) {
            add(
                "${bs.conditionsUnreadable} Observing Conditions file" +
                    (if (bs.conditionsUnreadable == 1) "" else "s") +
                    " could not be read; the measured cloud may be incomplete.",
            )
        }
        // Other bases show no Unsafe time, so a missing Safety Monitor state has nothing to
        // explain there.
        if (!bs.monitorLogged &&
            (bs.basis == ForecastCoverage.DIRECT ||
                bs.basis == ForecastCoverage.INDIRECT)
        ) {
            add("No Safety Monitor state in the log, so no Unsafe time is shown.")
        }
    }

    /**
     * A cloud share. This formatter takes percentage points
     * (0-100 scale), unlike [formatDecimal]'s seeing arcseconds.
     */
    fun formatPercent(value: Double): String = "${value.roundToInt()} %"

    /** A difference in percentage points, signed. */
    fun formatDifference(value: Double): String {
        // Rounding before the sign test keeps −0.4 from showing as a signed zero; it reads "0
        // points". roundToInt throws on NaN.
        val rounded = value.roundToInt()
        return when {
            rounded > 0 -> "+$rounded points"
            // The sign is U+2212 minus, not a hyphen.
            rounded < 0 -> "−${abs(rounded)} points"
            else -> "0 points"
        }
    }

    /**
     * Seeing to two decimals, trailing zeros dropped: 1.857 renders
     * as "1.86", 1.8 as "1.8", and a whole 2.0 as "2".
     */
    fun formatDecimal(value: Double): String =
        BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /** A seeing value to one decimal, then the arc-second mark. */
    fun formatArcseconds(value: Double): String =
        "${String.format(Locale.US, "%.1f", value)}″"

    /**
     * A forecast seeing band as "<1.6″", ">2.2″", or "1.6–2.2″";
     * "any" when it has neither edge.
     */
    fun formatSeeingRange(band: SeeingBand): String = when {
        // Edges go through formatDecimal, whose BigDecimal conversion throws NumberFormatException
        // on an infinite or NaN edge.
        band.lowerArcsec == null && band.upperArcsec != null ->
            "<${formatDecimal(band.upperArcsec)}″"
        band.upperArcsec == null && band.lowerArcsec != null ->
            ">${formatDecimal(band.lowerArcsec)}″"
        band.lowerArcsec != null && band.upperArcsec != null ->
            "${formatDecimal(band.lowerArcsec)}–${formatDecimal(band.upperArcsec)}″"
        else -> "any"
    }

    /** A subs-over-usual ratio for display, to two decimals: "×1.10". */
    private fun formatMultiplier(value: Double): String =
        "×${String.format(Locale.US, "%.2f", value)}"

    /** A block's forecast-versus-measured comparison, one item per line. */
    fun describeBlock(block: ForecastBlock, subs: BlockSubs? = null): String = buildString {
        append("${timeFormat.format(block.start)}–${timeFormat.format(block.end)}")
        append(" · ${sourceLabel(block.source, block.staleCacheTag)}")
        append('\n')

        val forecast = block.forecastCloudPct
        val comparable = forecast != null
        append(
            if (comparable)
                "Forecast cloud $forecast %"
            else
                "No forecast value (planned without weather)",
        )

        val measured = block.measuredCloudPct
        if (measured != null) {
            append('\n')
            append("Measured cloud ${formatPercent(measured)} (${block.measuredSamples} readings)")
        }

        // The difference is shown whenever it is present, independent of the two lines above.
        if (block.cloudErrorPct() != null) {
            append('\n')
            append("Difference ${formatDifference(block.cloudErrorPct()!!)}")
        }

        if (block.unsafeSec != null) {
            append('\n')
            append(
                "Unsafe ${NightSummaryText2.formatDuration(block.unsafeSec)} of " +
                    "${NightSummaryText2.formatDuration(block.durationSec.toDouble())}",
            )
        }

        // Seeing on its own lines, apart from the cloud.
        if (block.measuredSeeingArcsec != null) {
            append('\n')
            append(describeForecastSeeing(block))
            append('\n')
            append(
                "Measured seeing ${formatArcseconds(block.measuredSeeingArcsec)} " +
                    "(${block.measuredSeeingSamples} reading" +
                    (if (block.measuredSeeingSamples == 1) "" else "s") + ")",
            )
            // The band verdict is appended to the measured-seeing line, not given its own line.
            block.seeingComparison()?.let { ex ->
                append(": ").append(describeSeeingBand(ex))
            }
        }

        if (subs != null) {
            // Zero subs prints "No subs" and skips the ratios. A null subs adds no line at all.
            if (subs.subs == 0) {
                append('\n')
                append("No subs")
            } else {
                append('\n')
                append("${subs.subs} sub${if (subs.subs == 1) "" else "s"}")
                subs.noiseRatio?.let { append(", noise ${formatMultiplier(it)} usual") }
                subs.starRatio?.let { append(", stars ${formatMultiplier(it)} usual") }
            }
        }
    }

    /** One source's comparison, as a single prose summary. */
    fun describeSummary(g: SourceSummary): String {
        val source = sourceLabel(g.source, g.staleCacheTag)
        val nights = "${g.nights} night${if (g.nights == 1) "" else "s"}"
        val meanError = g.meanAbsDifference
        val bias = g.bias
        // Either value missing means no night had measured cloud, so only the night count is
        // given.
        if (meanError == null || bias == null) {
            return "$source: $nights, none with measured cloud."
        }
        val lean = when {
            // Uses the same rounding as formatDifference, so the lean never contradicts the shown
            // bias: a bias of 0.4 shows "0 points" and no lean.
            bias.roundToInt() > 0 -> " (forecast cloudier)"
            bias.roundToInt() < 0 -> " (forecast clearer)"
            else -> ""
        }
        return "$source: $nights, ${g.directNights} with measured cloud over " +
            "${NightReportBuilder.formatDuration(g.directSeconds.toDouble())}: mean difference " +
            "${meanError.roundToInt()} points, bias ${formatDifference(bias)}$lean."
    }

    /** "Forecast seeing <range>" for a block, whichever shape the source provided. */
    fun describeForecastSeeing(aj: ForecastBlock): String {
        val band = aj.seeingForecast()
        // An arc-second band wins over a labelled range. A forecast seeing in neither shape is
        // reported as an unknown scale, not as missing.
        return when {
            band != null -> "Forecast seeing ${formatSeeingRange(band)}"
            aj.seeingRange() != null -> "Forecast seeing ${aj.seeingRange()?.label}"
            aj.forecastSeeing == null -> "No forecast seeing"
            else -> "Forecast seeing on a scale this build does not know"
        }
    }

    /** How a measured seeing sits against its forecast band. */
    fun describeSeeingBand(ex: BandComparison): String = when (ex) {
        BandComparison.INSIDE -> "inside the forecast band"
        BandComparison.BETTER -> "better than the forecast band"
        BandComparison.WORSE -> "worse than the forecast band"
    }

    /**
     * The seeing verdicts joined for reading at a glance - the band results
     * first, then the condition categories, then the blocks with no band.
     */
    private fun joinSeeingCounts(
        inside: Int,
        better: Int,
        worse: Int,
        noBand: Int,
        categoryCounts: List<Pair<String, Int>>,
    ): String {
        val parts = mutableListOf<String>()
        // The inside/better/worse triple is left out entirely when all three are zero.
        if (inside + better + worse > 0) {
            parts += "$inside inside, $better better, $worse worse"
        }
        categoryCounts.forEach { (label, count) -> parts += "$count $label" }
        if (noBand > 0) parts += "$noBand no band"
        return parts.joinToString(", ")
    }

    /**
     * One line over the night's measured seeing: its plain reading against the
     * forecast band, by the shape of the comparison. Null when no seeing was
     * measured.
     */
    fun describeSeeing(bs: NightForecast): String? {
        // Only blocks with measured seeing count. A weatherless night without any returns null,
        // not the weatherless line.
        val measured = bs.blocks.filter { it.measuredSeeingArcsec != null }
        if (measured.isEmpty()) return null
        // A weatherless night has no forecast seeing to compare.
        if (bs.basis == ForecastCoverage.WEATHERLESS) {
            return "Planned without weather: no forecast seeing."
        }
        val results = measured.map { it.seeingComparison() }
        val categories = ForecastAnalyzer.groupAverages(measured)
        return when {
            // With no band result and no category, the wording separates a forecast that kept no
            // seeing from one whose seeing had no arc-second band.
            results.all { it == null } && categories.isEmpty() ->
                if (measured.all { it.forecastSeeing == null }) "The forecast kept no seeing."
                else "Forecast seeing has no arc-second band."
            else -> {
                val n = measured.size
                val inside = results.count { it == BandComparison.INSIDE }
                val better = results.count { it == BandComparison.BETTER }
                val worse = results.count { it == BandComparison.WORSE }
                "Seeing: ${blockCount(n)} — " +
                    joinSeeingCounts(
                        inside,
                        better,
                        worse,
                        measured.count { it.seeingComparison() == null && it.seeingRange() == null },
                        categories.map { it.label to it.blocks },
                    ) + "."
            }
        }
    }

    private fun blockCount(n: Int): String = "$n block" + if (n == 1) "" else "s"

    /**
     * A night's seeing as one summary line: the band results first,
     * then the condition categories (with their medians), then the unbanded
     * blocks.
     */
    fun describeSeeingSummary(ey: SeeingSummary): String {
        val source = "Seeing, ${sourceLabel(ey.source, ey.staleCacheTag)}"
        val head = "$source: ${blockCount(ey.blocks)} — "
        // Unbanded blocks alone do not count as content: such a night reads "none with a forecast
        // band" rather than listing them.
        if (ey.inside + ey.better + ey.worse == 0 && ey.categories.isEmpty()) {
            return "${head}none with a forecast band."
        }
        val parts = mutableListOf<String>()
        if (ey.inside + ey.better + ey.worse > 0) {
            parts += "${ey.inside} inside, ${ey.better} better, ${ey.worse} worse"
        }
        ey.categories.forEach { cat ->
            parts += "${cat.label} ×${cat.blocks} (median ${formatArcseconds(cat.medianArcsec)})"
        }
        if (ey.unbanded > 0) parts += "${ey.unbanded} no band"
        return "$head${parts.joinToString(", ")}."
    }

    /**
     * The chart's Y ceiling: the largest finite forecast band edge or measured
     * sample, padded 10 %, never below 1″.
     */
    fun axisLimit(list: List<ForecastBlock>): Double {
        val peaks = list.mapNotNull { it.measuredSeeingArcsec } +
            list.mapNotNull { it.seeingForecast() }.flatMap {
                listOfNotNull(it.lowerArcsec, it.upperArcsec)
            }
        // Measured seeing and both band edges compete for the peak; non-finite edges are dropped,
        // and with nothing left the ceiling is 1″. Worked example: a peak of 2.3 becomes 2.3 × 1.1
        // = 2.53, doubled 5.06, ceiling 6, halved 3.0″.
        val peak = peaks.filter { it.isFinite() }.maxOrNull() ?: return 1.0
        // Rounded up to half-arcsecond steps.
        return (ceil(peak * 1.1 * 2) / 2).coerceAtLeast(1.0)
    }

    /** The block the instant [time] falls in, if any. */
    fun blockAt(list: List<ForecastBlock>, time: LocalDateTime): ForecastBlock? =
        list.firstOrNull { !time.isBefore(it.start) && time.isBefore(it.end) }

    /**
     * Where [time] falls across the night, 0.0 at [start] and 1.0 at [end] - the
     * chart's horizontal position.
     */
    fun darkFraction(start: LocalDateTime, end: LocalDateTime, time: LocalDateTime): Double {
        val span = Duration.between(start, end).toMillis().toDouble()
        // A zero or reversed span would divide by zero or flip the axis, so every time maps to 0
        // instead.
        if (span <= 0) return 0.0
        // Times before start or after end are clamped to the chart's edges.
        return (Duration.between(start, time).toMillis() / span).coerceIn(0.0, 1.0)
    }

    /**
     * The labelled whole hours between [start] and [end]: hour-aligned
     * wall-clock times (21:00, 22:00, ...) come back with their darkness fraction
     * for the chart to lay them out.
     */
    fun hourlyTicks(start: LocalDateTime, end: LocalDateTime): List<Pair<Double, String>> {
        if (!end.isAfter(start)) return emptyList()
        // toHours truncates, so a night of 8 h 59 min still counts as 8 hours and stays hourly.
        val totalHours = Duration.between(start, end).toHours()
        // Two-hourly on nights longer than eight hours.
        val stride = if (totalHours > 8) 2L else 1L
        val ticks = mutableListOf<Pair<Double, String>>()
        // Strictly interior: the first tick is the whole hour after start.
        var tick = start.withMinute(0).withSecond(0).withNano(0).plusHours(1)
        // The end itself never gets a tick.
        while (tick.isBefore(end)) {
            // On two-hourly nights only even clock hours are kept, whatever hour the night starts
            // on, so labels read 22:00, 00:00, 02:00.
            if (stride == 1L || tick.hour % 2 == 0) {
                ticks += darkFraction(start, end, tick) to timeFormat.format(tick)
            }
            tick = tick.plusHours(1)
        }
        return ticks
    }

    /** Whether any block has a measured seeing. */
    fun hasMeasuredSeeing(bs: NightForecast): Boolean =
        bs.blocks.any { it.measuredSeeingArcsec != null }

    /** Whether any block has a forecast or measured cloud value. */
    fun hasForecastValues(bs: NightForecast?): Boolean =
        bs != null && bs.blocks.any { it.forecastCloudPct != null || it.measuredCloudPct != null }

    /** A twin-store night as one plain line: standing, cloud, and each channel's minutes. */
    fun describeCondition(k: StoredNightForecast): String = buildString {
        append(k.night)
        append(" · ")
        // An indirect night's one cloud number is the forecast's, not a measurement:
        // name the forecast provenance (the kept sources) so it is not read as one.
        if (k.basis == ForecastCoverage.INDIRECT) {
            val from = k.sources.joinToString(", ") { describeSourceText(it) }
            val cloud = k.forecastCloudPct
            append(
                if (cloud != null) "forecast ${formatPercent(cloud)} cloud ($from)"
                else "forecast ($from)",
            )
        } else {
            // Locale.ROOT keeps the lowercased label the same whatever the device locale.
            append(describeBasis(k.basis).lowercase(Locale.ROOT))
        }
        append(" · ")
        append(NightReportBuilder.formatDuration(k.lightSec))
        append(" on sensor")
        // With no darkness length the "of … dark" part is left out, not shown as zero.
        k.darknessSec?.let { append(" of ${NightReportBuilder.formatDuration(it)} dark") }
        append(" · ")
        append(
            when (k.weatherHold) {
                true -> "weather hold"
                false -> "no weather hold"
                null -> "weather hold not recorded"
            },
        )
    }

    /**
     * A forecast source entry as a plain label; an entry written "id (tag)"
     * passes its tag on as the stale-cache tag.
     */
    fun describeSourceText(s: String): String {
        // indexOf takes the first " (", so a tag that itself holds " (" stays whole. open > 0
        // requires a non-empty id: " (x)" is passed through as one unknown id.
        val open = s.indexOf(" (")
        return if (open > 0 && s.endsWith(")")) {
            // Worked example: "stale-cache (2h)" gives "Stale cache (2h)". For any other id
            // sourceLabel ignores the tag, so "7timer (x)" gives just "7Timer".
            sourceLabel(s.substring(0, open), s.substring(open + 2, s.length - 1))
        } else {
            sourceLabel(s)
        }
    }
}
