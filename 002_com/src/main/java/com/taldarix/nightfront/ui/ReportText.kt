/*
 * Turns transit light-curve results into user-facing sentences, warning lists and report-result
 * lists, and supplies the geometry for the curve chart. For the chart, paddedRange or boundsRange
 * gives an axis range, tickValues picks round ticks inside it, and formatWithStep labels them with
 * as many decimals as their spacing needs. mapToPixel and fromPixel convert between that range and
 * screen pixels. Before any drag, startingWindow gives the transit window; classifyPhase then
 * decides which edge a touch grabs, and clampEdge moves that edge while keeping it inside the
 * range. The only state is the shared UTC time formatter.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.FilterRole
import com.taldarix.nightfront.processing.TransitCurves
import com.taldarix.nightfront.processing.TransitReports
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow

/**
 * Text and chart geometry for the transit curve section: domain results go in,
 * strings and geometry come out.
 */
object ReportText {

    /** UTC with the suffix spelled out, so the reader never has to guess the timescale. */
    private val timeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'", Locale.ROOT)
            .withZone(ZoneOffset.UTC)

    /** The AAVSO star name fell back to the target's own. */
    fun describeAavsoStarName(aavsoName: String): String =
        "AAVSO star name: $aavsoName, the target's own (no SIMBAD designation stored)"

    /** The curve shown comes from an older AperturePhotometry run, taken at [observedMillis]. */
    fun describeNoRun(observedMillis: Long): String =
        "No AperturePhotometry run since the last calibration finished (the last one failed, or none has run): " +
            "this curve is from the run of ${timeFormatter.format(Instant.ofEpochMilli(observedMillis))}."

    /**
     * The reason is inserted in parentheses exactly as given. The sentence always says that no
     * AAVSO file was written.
     */
    fun describeObserverCodeUnreadable(reason: String): String =
        "The AAVSO observer code could not be read ($reason): no AAVSO file was written. Check App settings › Observer."

    /**
     * For a Ready outcome the counts come from its baseline, plus optional suffixes; a Blocked
     * outcome shows only its reason.
     */
    fun describeBaseline(
        outcome: TransitCurves.LightCurveOutcome,
        edgesAreObserved: Boolean,
    ): String = when (outcome) {
        is TransitCurves.LightCurveOutcome.Ready -> {
            // The suffix stays empty only when both counts are nonzero. For example, 12 points
            // before and 0 after appends the one-side warning.
            val side = if (outcome.baseline.pointsBefore != 0 && outcome.baseline.pointsAfter != 0) ""
                else " — one side only (AAVSO asks for both)"
            // This suffix is independent of the side check, so a line can carry both suffixes.
            val look = if (edgesAreObserved) "" else " — edges not yet moved to the observed transit"
            "Baseline: ${outcome.baseline.pointsBefore} points before, ${outcome.baseline.pointsAfter} after the marked transit$side$look"
        }
        is TransitCurves.LightCurveOutcome.Blocked -> "Baseline: ${outcome.reason}"
    }

    fun describeComparisonStarsFound(count: Int): String =
        "Comparison stars: $count found and saved with this transit."

    fun describeComparisonStarsNotFound(reason: String): String =
        "Comparison stars not found: $reason."

    fun describeComparisonStarsNotChanged(activity: String): String =
        "Comparison stars not changed while $activity is running — try again when it finishes."

    /**
     * The offset is printed as a whole number of days, e.g. 2460000 gives "BJD_TDB − 2460000 (d)".
     */
    fun describeBjdOffset(offsetDays: Long): String =
        "BJD_TDB − $offsetDays (d)"

    /** The no-curve-yet sentence. */
    fun describeMissingCsv(separator: String = File.separator): String =
        "No AperturePhotometry CSV in ${PhotometryPaths.apFolderPath(separator)} yet."

    /** The loading sentence: the run, the frame ratio, the host. */
    fun describeRun(runName: String, light: TransitCurves.LightCurve): String =
        "$runName · ${light.points.size} of ${light.images} frames · host ${light.hostStar}"

    /**
     * countLabel adds the plural "s" for any count other than one, including zero.
     */
    fun describeEnsemble(light: TransitCurves.LightCurve): String =
        "Ensemble: ${countLabel(light.ensemble.size, "comparison star")}"

    /**
     * The order is fixed: one joined line for all missing names, one line per left-out star, one
     * per dropped reason with its frame count, the notes verbatim, then the photon-noise line if
     * present. Nothing to report gives an empty list.
     */
    fun buildWarnings(light: TransitCurves.LightCurve): List<String> = buildList {
        if (light.missing.isNotEmpty())
            add("Not in AperturePhotometry's table: ${light.missing.joinToString(", ")}")
        // The 90 % figure appears only in this text; nothing here checks it.
        for (star in light.leftOut) add("Left out (under 90 % of frames) — $star")
        for ((reason, count) in light.dropped) add("${countLabel(count, "frame")} dropped: $reason")
        addAll(light.notes)
        light.photonNoise?.let { add(it) }
    }

    /**
     * Builds the lines shown after writing reports. Lines passed in as null, or suppressed by the
     * checks below, simply drop out.
     */
    fun buildReportLines(
        written: TransitReports.Written,
        ifOutcome: String?,
        chartFilterLine: String?,
        curve: String?,
        errorMessage: String?,
    ): List<String> {
        // The curve line appears only when at least one file was written.
        val curveLine = curve?.takeIf { written.files.isNotEmpty() }
            ?.let { "The reports use this curve: $it" }
        // The outcome text is kept unchanged, and only when some written file name ends in
        // "_AED.txt".
        val outcomeLine = ifOutcome?.takeIf {
            written.files.any { file -> file.fileName.toString().endsWith("_AED.txt") }
        }
        val filterLine = chartFilterLine?.takeIf { written.files.isNotEmpty() }
            ?.let { "In the reports, $it" }
        // With an error message shown, refusals about the missing observer code are left out.
        val refusals = if (errorMessage != null) {
            // Matching is by suffix, so any refusal ending in that exact phrase is hidden while an
            // error message is shown.
            written.refusals.filterNot {
                it.endsWith("no AAVSO observer code — set it in App settings › Observer")
            }
        } else {
            written.refusals
        }
        // The final order is: curve line, error message, one "Wrote" line per file, outcome,
        // notes, filter line, then refusals.
        return listOfNotNull(curveLine, errorMessage) +
            written.files.map { "Wrote ${it.fileName}" } +
            listOfNotNull(outcomeLine) +
            written.notes +
            listOfNotNull(filterLine) +
            refusals
    }

    /** "1 frame", "2 frames". */
    private fun countLabel(count: Int, noun: String): String =
        "$count $noun" + if (count == 1) "" else "s"

    /** Rounds down to a whole number. */
    fun floorToLong(value: Double): Long = Math.floor(value).toLong()

    /** The values' extent with 3 % room on each side. */
    fun paddedRange(values: List<Double>): ClosedFloatingPointRange<Double> {
        // The list must not be empty: Kotlin's min and max throw NoSuchElementException on an
        // empty list.
        val lo = values.min()
        val hi = values.max()
        // For example, values from 2.0 to 2.5 give a pad of 0.015 and a range of 1.985..2.515. A
        // flat series falls back to the fixed pad, so the range never has zero width.
        val pad = if (hi > lo) (hi - lo) * 0.03 else 0.006944444444444444 // ten minutes, in days
        return (lo - pad)..(hi + pad)
    }

    /** Whiskers sit outside the point range, so the bounds have to too. */
    fun boundsRange(bounds: List<Pair<Double, Double>>): ClosedFloatingPointRange<Double> {
        // Each pair is (center, uncertainty), and the list must not be empty. For example, (1.0,
        // 0.02) and (0.98, 0.01) give lo 0.97 and hi 1.02.
        val lo = bounds.minOf { (center, uncertainty) -> center - uncertainty }
        val hi = bounds.maxOf { (center, uncertainty) -> center + uncertainty }
        // Continuing that example, the span is 0.05, so the pad is 0.005 and the result is
        // 0.965..1.025. Equal bounds get the fixed 0.005 pad instead.
        val pad = if (hi > lo) (hi - lo) * 0.10 else 0.005
        return (lo - pad)..(hi + pad)
    }

    /** Grid ticks at round spacing, so the axis labels say something a human can read. */
    fun tickValues(
        range: ClosedFloatingPointRange<Double>,
        desired: Int = 5,
    ): List<Double> {
        val span = range.endInclusive - range.start
        // Written as a negation so that a NaN span, as well as a zero or reversed one, returns
        // just the start.
        if (!(span > 0.0)) return listOf(range.start)
        // The target spacing is the span split into [desired] parts; rounding it to a readable
        // step happens in niceStep.
        val step = GuidingChartFormatter.niceStep(span / desired)
        val out = mutableListOf<Double>()
        // The first tick is the smallest multiple of the step at or above the start, e.g. start
        // 0.97 with step 0.01 gives 0.97.
        var tick = Math.ceil(range.start / step) * step
        // The tiny tolerance keeps a final tick that lands on the end, despite rounding error
        // built up by repeated addition.
        while (tick <= range.endInclusive + step * 1e-9) {
            out += tick
            tick += step
        }
        return out
    }

    /** Labels need exactly as many decimals as the spacing is fine. */
    fun formatWithStep(
        value: Double,
        ticks: List<Double>,
    ): String {
        // The spacing is taken from the first two ticks; with fewer than two ticks, a step of 1.0
        // leads to zero decimals.
        val step = if (ticks.size >= 2) abs(ticks[1] - ticks[0]) else 1.0
        var decimals = 0
        // Finds the fewest decimals, at most 5, at which the step scaled by 10^decimals is whole
        // within 1e-6. For step 0.25: 0.25 and 2.5 are not whole, 25 is, so 2 decimals and 1.5
        // prints as "1.50".
        while (decimals < 5 && abs(step * 10.0.pow(decimals) - Math.rint(step * 10.0.pow(decimals))) > 1e-6) {
            decimals++
        }
        // Locale.ROOT keeps the decimal point a dot whatever the device locale.
        return "%.${decimals}f".format(Locale.ROOT, value)
    }

    /**
     * A linear map from range start to leftPx and range end to leftPx + widthPx. For example, with
     * range 0..10, left 20 and width 100, the value 2.5 maps to 45.
     */
    fun mapToPixel(value: Double, range: ClosedFloatingPointRange<Double>, leftPx: Float, widthPx: Float): Float =
        leftPx + ((value - range.start) / (range.endInclusive - range.start)).toFloat() * widthPx

    /**
     * The inverse of mapToPixel: with the same numbers, 45 px maps back to 2.5.
     */
    fun fromPixel(px: Float, range: ClosedFloatingPointRange<Double>, leftPx: Float, widthPx: Float): Double =
        range.start + (px - leftPx) / widthPx * (range.endInclusive - range.start)

    /**
     * The gesture: nearest edge line within [maxDistancePx], ties to ingress. Works on pixels.
     */
    fun classifyPhase(touchPx: Float, ingressPx: Float, egressPx: Float, maxDistancePx: Float): Phase? {
        // Only horizontal pixel distances count; a null result means the touch grabs neither edge.
        val dIngress = abs(touchPx - ingressPx)
        val dEgress = abs(touchPx - egressPx)
        return when {
            // Ingress wins ties. With ingress at 100, egress at 140 and a limit of 24, a touch at
            // 120 is 20 from both and picks INGRESS. A touch at 130 picks EGRESS, and a touch at
            // 170 gives null.
            dIngress <= maxDistancePx && dIngress <= dEgress -> Phase.INGRESS
            dEgress <= maxDistancePx -> Phase.EGRESS
            else -> null
        }
    }

    /** Moves the picked edge to [bjd], kept inside [range]. */
    fun clampEdge(
        window: TransitCurves.TransitWindow,
        phase: Phase,
        bjd: Double,
        range: ClosedFloatingPointRange<Double>,
    ): TransitCurves.TransitWindow {
        // coerceIn throws IllegalArgumentException if the range start exceeds its end. Only the
        // picked edge changes; the other is copied as is.
        val bounded = bjd.coerceIn(range.start, range.endInclusive)
        return if (phase == Phase.INGRESS) {
            window.copy(ingressBjd = bounded)
        } else {
            window.copy(egressBjd = bounded)
        }
    }

    /** The given edges when both are known, else the middle third of the series. */
    fun startingWindow(
        light: TransitCurves.LightCurve,
        ingressBjd: Double?,
        egressBjd: Double?,
    ): TransitCurves.TransitWindow =
        if (ingressBjd != null && egressBjd != null) {
            // Both edges are used as given when both are present; a single known edge is ignored.
            TransitCurves.TransitWindow(ingressBjd, egressBjd)
        } else {
            // For example, firstBjd 0.30 and lastBjd 0.60 give a third of 0.10, so the window is
            // 0.40..0.50.
            val third = (light.lastBjd - light.firstBjd) / 3.0
            TransitCurves.TransitWindow(light.firstBjd + third, light.lastBjd - third)
        }

    /** How the curve was made, one sentence per step. */
    fun describeMethod(
        light: TransitCurves.LightCurve,
        window: TransitCurves.TransitWindow,
        edgesObserved: Boolean,
        edgesPredicted: Boolean,
        apVersion: String?,
        filterName: String?,
        aavsoFilter: String,
        oneShotColour: Boolean,
        withoutCosmeticCorrection: Boolean,
    ): List<String> = buildList {
        // The version follows in parentheses only when it is non-null.
        val photometry = "photometry by PixInsight AperturePhotometry" + (apVersion?.let { " ($it)" } ?: "")
        // After the semicolon the photometry phrase stays lowercase; standing alone, it gets its
        // first letter capitalized.
        add(
            if (withoutCosmeticCorrection) "Calibrated in PixInsight without cosmetic correction; $photometry"
            else photometry.replaceFirstChar { it.uppercase() }
        )
        add(
            "Ensemble of ${countLabel(light.ensemble.size, "comparison star")} chosen before the night: " +
                light.ensemble.joinToString(", ") { it.name }
        )
        // Observed edges take precedence over predicted ones when both flags are true.
        add(
            when {
                edgesObserved ->
                    "Rnflux normalized to the points outside the observed transit, BJD_TDB " +
                        "${formatBjd(window.ingressBjd)} to ${formatBjd(window.egressBjd)}, marked by the observer"
                edgesPredicted ->
                    "Rnflux normalized to the points outside the PREDICTED ingress and egress, BJD_TDB " +
                        "${formatBjd(window.ingressBjd)} to ${formatBjd(window.egressBjd)}, not adjusted by the observer"
                else ->
                    "Rnflux normalized to the points outside BJD_TDB " +
                        "${formatBjd(window.ingressBjd)} to ${formatBjd(window.egressBjd)}, " +
                        "the middle third of the series, not adjusted by the observer"
            }
        )
        if (oneShotColour) {
            add("One-shot colour camera: the debayered green channel")
        }
        // The filter name is stated only for AAVSO code "O"; a null name prints as "unknown".
        if (aavsoFilter == "O") {
            add("Filter: ${filterName ?: "unknown"}")
        }
        // The photon-noise note is reused here with its first letter capitalized.
        light.photonNoise?.let { add(it.replaceFirstChar { c -> c.uppercase() }) }
        // The update advice is repeated only when this exact string is among the curve's notes.
        if (light.notes.contains("AperturePhotometry 2.2 can mix up comparison stars between frames; update PixInsight to 1.9.6 build 1718 or later")) {
            add("AperturePhotometry 2.2 can mix up comparison stars between frames; update PixInsight to 1.9.6 build 1718 or later")
        }
    }

    /**
     * Five fixed decimals with a dot separator, e.g. 2460123.4 becomes "2460123.40000".
     */
    private fun formatBjd(value: Double): String = "%.5f".format(Locale.ROOT, value)

    /** The AAVSO filter for a header filter name, matched to [roles] ignoring case and surrounding blanks. */
    fun aavsoFilterFor(
        filterHeader: String?,
        roles: Map<String, FilterRole>,
        oneShotColour: Boolean,
    ): String =
        TransitReports.aavsoFilterCode(
            filterHeader,
            filterHeader?.let { header ->
                roles.entries.firstOrNull { it.key.equals(header.trim(), ignoreCase = true) }?.value
            },
            oneShotColour,
        )

    /**
     * classifyPhase returns this value, and clampEdge uses it to choose the edge: INGRESS replaces
     * ingressBjd, and EGRESS replaces egressBjd.
     */
    enum class Phase { INGRESS, EGRESS }
}
