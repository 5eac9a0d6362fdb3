package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.AltitudeBand
import com.taldarix.nightfront.ninalog.AltitudeFilter
import com.taldarix.nightfront.ninalog.AltitudeSiteGroup
import com.taldarix.nightfront.ninalog.ConsistencyResult2
import com.taldarix.nightfront.ninalog.ScoreCalculator
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Plain-text rendering for the analyzed NINA log screen and its altitude chart.
 */
internal object LogTextFormatter {
    /**
     * Locale.US fixes the grouping separator as a comma whatever the device locale, so 1304
     * becomes "1,304".
     */
    private fun formatCount(subs: Int): String = String.format(Locale.US, "%,d", subs)

    /**
     * Only exactly 1 is singular: 0 gives "0 subs".
     */
    private fun formatSubCount(subs: Int): String = "${formatCount(subs)} sub${if (subs == 1) "" else "s"}"

    /** "12 subs in the sub record of Main, Backup." */
    fun describeSubRecord(done: SessionState2.DoneState): String {
        val rigs = done.rigs.joinToString(", ")
        return "${formatSubCount(done.read.counts.total)} in the sub record of $rigs."
    }

    /** "Not placed: 14 no filter, 3 no RA/Dec." -- null when nothing was left out or skipped. */
    fun describeIssues(counts: ScoreCalculator.Counts): String? {
        val parts =
            buildList {
                if (counts.noFilter > 0) add("${counts.noFilter} no filter")
                if (counts.noPointing > 0) add("${counts.noPointing} no RA/Dec")
                if (counts.noSite > 0) add("${counts.noSite} no site")
                if (counts.noTarget > 0) add("${counts.noTarget} no project")
                if (counts.undated > 0) add("${counts.undated} no DATE-OBS")
            }
        // Each sentence is dropped when it has nothing to report. With both dropped the list is
        // empty and the result is null, not "".
        return listOfNotNull(
            parts
                .takeIf { it.isNotEmpty() }
                ?.joinToString(", ")
                ?.let { "Not placed: $it." },
            counts.ignoredLines
                .takeIf { it > 0 }
                ?.let { "$it unreadable record line${if (it == 1) "" else "s"} skipped." },
        ).takeIf { it.isNotEmpty() }
            ?.joinToString(" ")
    }

    /** Site-group header line: the listed site's name, or the unlisted site's coordinates. */
    fun describeSite(group: AltitudeSiteGroup): String =
        if (group.listed) {
            // A blank listed name falls back to generic wording, never an empty label.
            group.site.name.ifBlank { "this site" }
        } else {
            "unlisted site " + SiteMessages.formatCoordinates(group.site.latDeg, group.site.lonDeg)
        }

    /** The site-group header line, e.g. "Altitude · this site". */
    fun describeAltitudeLabel(group: AltitudeSiteGroup): String = "Altitude · ${describeSite(group)}"

    /** The header line once the group's filter is known -- adds the filter's label to the site name. */
    fun describeAltitudeWithNight(
        group: AltitudeSiteGroup,
        filter: AltitudeFilter,
    ): String = "Altitude · ${describeSite(group)} · ${filter.filter}"

    /**
     * "41 of 50 subs charted · 163 moonlit · 128 twilight · 1,304 cloud · 94 not measured"
     * -- each tail count appears only when it is nonzero.
     */
    fun describeChartedTotals(filter: AltitudeFilter): String {
        val tail =
            buildString {
                if (filter.moonlit > 0) append(" · ${formatCount(filter.moonlit)} moonlit")
                if (filter.twilight > 0) append(" · ${formatCount(filter.twilight)} twilight")
                if (filter.unsafe > 0) append(" · ${formatCount(filter.unsafe)} unsafe")
                if (filter.cloud > 0) append(" · ${formatCount(filter.cloud)} cloud")
                if (filter.unmeasured > 0) append(" · ${formatCount(filter.unmeasured)} not measured")
                if (filter.noReference > 0) append(" · ${formatCount(filter.noReference)} with no reference")
            }
        // Only the denominator takes the sub/subs wording: "41 of 50 subs charted".
        return "${formatCount(filter.charted)} of ${formatSubCount(filter.subs)} charted$tail"
    }

    /**
     * The unsafe note: says so when no night logs were analyzed, counts the untested subs
     * otherwise, and is null when every sub was tested.
     */
    fun describeUnsafeNote(
        unknownSubs: Int,
        analyzed: Boolean,
    ): String? =
        when {
            // This check comes first, so it wins even when unknownSubs is positive.
            !analyzed -> "No night logs analyzed: Unsafe time is not tested."
            unknownSubs > 0 ->
                "Unsafe time is known only for the nights Analyze read: " +
                    "${formatSubCount(unknownSubs)} untested."
            else -> null
        }

    /**
     * The charted-nothing note: non-null only when nothing was charted and some subs
     * have no reference.
     */
    fun describeNoReference(filter: AltitudeFilter): String? =
        if (filter.charted == 0 && filter.noReference > 0) {
            "No reference yet: a target needs 3 moonless subs above " +
                "50° at one exposure."
        } else {
            null
        }

    /**
     * The efficiency note: "Efficiency falls under 96% below 50°." / "Efficiency holds
     * 96% in every band measured." Null when [AltitudeFilter.referenceCount] is positive.
     */
    fun describeEfficiencyNote(
        filter: AltitudeFilter,
        percent: Int,
    ): String? {
        // Any positive reference count suppresses the note entirely.
        if (filter.missingCharted() > 0) return null
        // A null belowAltitude means no measured band fell under the percent.
        val below = filter.raiseToDeg ?: return "Efficiency holds $percent% in every band measured."
        return "Efficiency falls under $percent% below $below°."
    }

    /** The suggestion line for a consistency result at the current Min Altitude. */
    fun describeSuggestion(
        result: ConsistencyResult2,
        minAltitude: Double,
    ): String =
        when (result) {
            is ConsistencyResult2.TooFew -> "Charts only: ${formatCount(result.needMore)} more moonless subs needed for a suggestion."
            // formatAltitude prints 30.0 as "30°".
            ConsistencyResult2.Consistent -> "Consistent with Min Altitude ${formatAltitude(minAltitude)}."
            is ConsistencyResult2.Raise -> "Min Altitude ${formatAltitude(minAltitude)} · suggest ${result.toDeg}°"
        }

    /**
     * "FWHM at bin 2 only: 410 subs at another binning left out." -- null when no sub
     * was left out or the binning is unknown.
     */
    fun describeFwhmBinning(filter: AltitudeFilter): String? =
        if (filter.fwhmOtherBinning > 0 && filter.fwhmBinX != null) {
            "FWHM at bin ${filter.fwhmBinX} only: ${formatSubCount(filter.fwhmOtherBinning)} " +
                "at another binning left out."
        } else {
            null
        }

    /**
     * The PixInsight note -- "3 targets have SNR from more than one PixInsight version or
     * process: kept apart." -- with singular wording for one target. Null when the count
     * is zero or less.
     */
    fun describePixInsightSnr(count: Int): String? =
        when {
            // Negative counts are treated like zero.
            count <= 0 -> null
            count == 1 -> "1 target has SNR from more than one PixInsight version or process: kept apart."
            else ->
                "${formatCount(count)} targets have SNR from more than one PixInsight " +
                    "version or process: kept apart."
        }

    /** The Apply button's label for a suggested altitude. */
    fun describeApplyAltitude(altitude: Int): String = "Apply $altitude°"

    /**
     * Parses a whole number, optionally ending in "%"; null when it is not a number or
     * lies outside [ScoreCalculator.validRange].
     */
    fun parseAltitudeLimit(text: String): Int? = text.trim().removeSuffix("%").trim().toIntOrNull()?.takeIf { it in ScoreCalculator.validRange }

    /** Confirmation after an Apply: which target's Min Altitude moved and to what. */
    fun describeMinAltitudeSet(
        target: String,
        altitude: Int,
    ): String = "Min Altitude at $target set to $altitude°. Save keeps it."

    /** The note beside a custom horizon: it names the floor and says Min Altitude was left unchanged. */
    fun describeCustomHorizon(horizon: String): String = "A custom horizon sets the floor at $horizon; Min Altitude was not changed."

    /** "20°" or "67.5°" -- whole degrees drop the decimal. */
    fun formatAltitude(degrees: Double): String =
        if (degrees == floor(degrees)) {
            "${degrees.toInt()}°"
        } else {
            // Locale.US keeps the decimal point a dot, and one decimal is shown: 67.5 gives
            // "67.5°".
            String.format(Locale.US, "%.1f°", degrees)
        }

    /**
     * A ratio of 0.955 gives "96%". A NaN ratio throws in roundToInt.
     */
    fun formatPercent(ratio: Double): String = "${(ratio * 100).roundToInt()}%"

    // --- Altitude chart ---

    /** Mode label for the altitude chart. */
    fun describeMetric(metric: ApertureMetric): String =
        if (metric == ApertureMetric.EFFICIENCY) "Efficiency against altitude" else "FWHM against altitude"

    /** Axis labels: altitude (°) is always x; y is the mode's unit. */
    fun metricAxisLabels(metric: ApertureMetric): Pair<String, String> =
        "Altitude (°)" to (if (metric == ApertureMetric.EFFICIENCY) "Efficiency (%)" else "FWHM (px)")

    /**
     * The selected point's readout -- the band, the value, and the sub count behind it.
     */
    fun describeBand(
        band: AltitudeBand,
        metric: ApertureMetric,
    ): String =
        buildString {
            append("${band.loDeg}–${band.hiDeg}°")
            when (metric) {
                ApertureMetric.EFFICIENCY -> {
                    // A null value drops only its own segment; the sub count is always shown.
                    band.efficiency?.let { append(" · efficiency ${formatPercent(it)}") }
                    append(" · ${formatSubCount(band.subs)}")
                    band.acceptance?.let { append(" · ${formatPercent(it)} accepted") }
                    when {
                        // Judged bands and empty bands get no tag. Otherwise a band reaching above
                        // 50° is marked as reference, and a lower one as too few to judge.
                        band.judged -> {}
                        band.subs <= 0 -> {}
                        // 50° matches the "above 50°" in the no-reference note.
                        band.hiDeg > 50 -> {
                            append(" · reference band")
                        }
                        else -> append(" · too few to judge")
                    }
                }
                ApertureMetric.FWHM -> {
                    // FWHM shows two decimals with a dot separator.
                    band.fwhm?.let { append(" · FWHM ${String.format(Locale.US, "%.2f", it)} px") }
                    // FWHM mode counts fwhmSubs, which can differ from the band's efficiency sub
                    // count.
                    append(" · ${formatSubCount(band.fwhmSubs)}")
                }
            }
        }

    /** Whether a band has enough subs (5 or more) to earn a chart point. */
    fun isSufficientBand(band: AltitudeBand): Boolean = band.subs >= 5

    /** A band's x-anchor: its altitude midpoint. */
    fun bandMidpoint(band: AltitudeBand): Double = (band.loDeg + band.hiDeg) / 2.0

    /** Bands that carry a value for the metric. */
    fun bandsWithMetric(
        filter: AltitudeFilter,
        metric: ApertureMetric,
    ): List<AltitudeBand> =
        filter.bands.filter {
            // Filtering keeps the bands in their original order.
            if (metric == ApertureMetric.EFFICIENCY) it.efficiency != null else it.fwhm != null
        }

    /**
     * Axis bounds rounded out to whole 10° steps around the bands and the horizon floor,
     * kept within 0–90° and at least 10° wide.
     */
    fun altitudeRange(
        bands: List<AltitudeBand>,
        horizonFloor: Double?,
    ): ClosedFloatingPointRange<Double>? {
        if (bands.isEmpty()) return null
        // The horizon floor can lie below the lowest band; pad down to it too.
        val lo = floor(listOfNotNull(bands.minOf { it.loDeg }.toDouble(), horizonFloor).min() / 10) * 10
        // Rounds up to the next multiple of 10. Bands spanning 23–47 with no floor give 20..50.
        val hi = (bands.maxOf { it.hiDeg } / 10.0).let { ceil(it) * 10 }
        // Capping the start at 80 keeps start + 10 at most 90, so the coerceIn below always gets a
        // valid range. A horizon floor of -5 gives floor(-0.5) * 10 = -10, which becomes 0.
        val start = lo.coerceIn(0.0, 80.0)
        // The range is at least 10° wide. A single 40–40 band gives 40..50, not an empty 40..40.
        return start..hi.coerceIn(start + 10, 90.0)
    }

    /** Gridlines and labels every 10° -- the chart's x-ruler. */
    fun altitudeTicks(range: ClosedFloatingPointRange<Double>): List<Pair<Double, String>> =
        buildList {
            // The first tick is the first multiple of 10 at or above the start.
            var deg = ceil(range.start / 10) * 10
            // The 1e-9 slack keeps the final tick when floating-point drift leaves the end a hair
            // below a multiple of 10.
            while (deg <= range.endInclusive + 1e-9) {
                add(deg to "${deg.roundToInt()}°")
                deg += 10
            }
        }

    /** Efficiency axis top: 100% unless a band measured above it, then neat 25% steps up to 200%. */
    fun efficiencyAxisMax(bands: List<AltitudeBand>): Double {
        val top = bands.mapNotNull { it.efficiency }.maxOrNull() ?: 0.0
        // Efficiency is a ratio, so it is scaled to percent and rounded up to 25. A top of 1.13
        // gives ceil(4.52) * 25 = 125. With no efficiency the top is 0, which lifts to 100.
        // Anything past 2.0 is capped at 200.
        return ((ceil(top * 100 / 25) * 25).coerceIn(100.0, 200.0))
    }

    /** Axis ticks from 0 up to [maxAltitude]: 25 apart, or 50 apart when the maximum is past 100. */
    fun altitudeSteps(maxAltitude: Double): List<Double> {
        val step = if (maxAltitude > 100.0) 50.0 else 25.0
        // The 1e-9 keeps an exact quotient from truncating one tick short. A maximum of 125 uses
        // step 50 and gives ticks 0, 50, 100.
        val ticks = (maxAltitude / step + 1e-9).toInt()
        return (0..ticks).map { it * step }
    }

    /** FWHM axis top: a multiple of a nice step above the highest FWHM, or 1 when there is none. */
    fun fwhmAxisMax(bands: List<AltitudeBand>): Double {
        val top = bands.mapNotNull { it.fwhm }.maxOrNull() ?: 0.0
        return if (top <= 0.0) {
            // With no positive FWHM the axis still spans 0–1, and no step is computed from zero.
            1.0
        } else {
            val step = GuidingChartFormatter.niceStep(top / 4)
            // This is the smallest multiple of the step at or above the highest FWHM, so no band
            // plots above the axis.
            ceil(top / step) * step
        }
    }

    /**
     * Closest band to a tap, or null when none lies within [maxDistance] degrees.
     */
    fun closestBand(
        bands: List<AltitudeBand>,
        altitude: Double,
        maxDistance: Double,
    ): AltitudeBand? =
        bands
            .map { it to abs(bandMidpoint(it) - altitude) }
            .filter { it.second <= maxDistance }
            .minByOrNull { it.second }
            ?.first
}
