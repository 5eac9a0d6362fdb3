package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.GuidedSub
import com.taldarix.nightfront.ninalog.QualityAnalysis
import com.taldarix.nightfront.ninalog.ScaleUnit
import com.taldarix.nightfront.ninalog.SubGuidingFilter
import com.taldarix.nightfront.ninalog.SubGuidingReport
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.hypot

/**
 * The strings the report shows, kept as plain functions of the data so the
 * composables only lay them out.
 */
object ReportFormatter {

    /**
     * No year in the stamp, and hours run 0–23.
     */
    private val timeStamp = DateTimeFormatter.ofPattern("MM-dd HH:mm")

    // Grouped counts and two-decimal readings, always in US format.
    private fun count(n: Int): String = "%,d".format(Locale.US, n)

    /**
     * Only exactly one takes the singular, so 0 reads "0 subs".
     */
    private fun subs(n: Int): String = "${count(n)} sub${if (n == 1) "" else "s"}"

    /**
     * Locale.US keeps a decimal point whatever the device's locale.
     */
    private fun decimal(value: Double): String = "%.2f".format(Locale.US, value)

    /**
     * The whole coverage line: how many subs on the nights read are charted,
     * and how many more lie on nights that were not read.
     */
    fun describeCoverage(report: SubGuidingReport): String = buildString {
        // Counts are grouped, as in "1,234 of 2,000 subs".
        append("${count(report.countCharted)} of ${subs(report.sumSubs)} on the nights read ")
        // The verb agrees with the charted count, not the total: "1 of 3 subs … is charted".
        append(if (report.countCharted == 1) "is" else "are").append(" charted")
        // When every night was read, the whole clause is left off.
        if (report.notRead > 0) {
            append("; ${count(report.notRead)} more ")
            append(if (report.notRead == 1) "is" else "are").append(" on nights not read")
        }
        append(".")
    }

    /** The plate line naming the filter. */
    fun guidingLine(filter: SubGuidingFilter): String =
        "Guiding · subs · ${filter.filter}"

    /** One filter's counts: charted, rejected, and the binning where there is one. */
    fun describeFrames(filter: SubGuidingFilter): String = buildString {
        append("${count(filter.charted.size)} of ${subs(filter.subs)} charted")
        if (filter.countGuidedEntries > 0) append(" · ${count(filter.countGuidedEntries)} rejected")
        filter.binning?.let { append(" · bin $it") }
    }

    /** What a filter left out, as one sentence — or null when it left nothing out. */
    fun leftOutSummary(filter: SubGuidingFilter): String? {
        // The order here is the order the reasons appear in the sentence.
        val parts = buildList {
            if (filter.unguided > 0) add("${filter.unguided} not guided")
            if (filter.partlyGuided > 0) add("${filter.partlyGuided} guided for part of the exposure")
            if (filter.thin > 0) add("${filter.thin} under 5 guide frames")
            if (filter.otherUnit > 0) add("${filter.otherUnit} in pixels (no focal length in PHD2's log)")
            if (filter.unmeasured > 0) add("${filter.unmeasured} not measured")
            if (filter.otherBinning > 0) add("${filter.otherBinning} at another binning")
            if (filter.noExposure > 0) add("${filter.noExposure} no exposure")
        }
        // Example: "Left out: 2 not guided, 1 at another binning."
        return if (parts.isEmpty()) null else "Left out: ${parts.joinToString(", ")}."
    }

    /** The shape of the RMS, named against its own band — null where there is no band to name it against. */
    fun rmsSummary(filter: SubGuidingFilter): String? {
        val rms = QualityAnalysis.rmsSummary(filter) ?: return null
        return "RMS ≤ ${decimal(rms.medianRms)}${GuidingChartFormatter.unitLabel(filter.unit)}: " +
            "${decimal(rms.steady.fwhm)} · above: ${decimal(rms.rest.fwhm)} (medians)."
    }

    @JvmStatic
    private fun describeFwhm(summary: QualityAnalysis.FwhmSummary): String {
        val fwhm = decimal(summary.fwhm)
        val ecc = summary.eccentricity?.let { ", eccentricity ${decimal(it)}" } ?: ""
        return "FWHM $fwhm px$ecc"
    }

    /** What the chart is saying, as a title. */
    fun chartTitle(metric: PlotMetric, au: ScaleUnit): String = when (metric) {
        // The unit label is trimmed here because it sits inside parentheses. The RMS line appends
        // it untrimmed, straight after the number.
        PlotMetric.FWHM -> "FWHM (px) against guide RMS (${GuidingChartFormatter.unitLabel(au).trim()})"
        PlotMetric.ECCENTRICITY -> "Eccentricity against guide RMS (${GuidingChartFormatter.unitLabel(au).trim()})"
    }

    /** The two axis labels: guide RMS and the metric. */
    fun axisLabels(metric: PlotMetric, au: ScaleUnit): Pair<String, String> =
        GuidingChartFormatter.guideRmsLabel(au) to when (metric) {
            PlotMetric.FWHM -> "FWHM (px)"
            PlotMetric.ECCENTRICITY -> "Eccentricity"
        }

    /**
     * The frames a metric has something to plot: every charted frame for FWHM,
     * only those with an eccentricity for eccentricity.
     */
    fun framesForMetric(filter: SubGuidingFilter, metric: PlotMetric): List<GuidedSub> =
        when (metric) {
            PlotMetric.FWHM -> filter.charted
            // Frames with no eccentricity are dropped, so every plotted point has a value.
            PlotMetric.ECCENTRICITY -> filter.charted.filter { it.eccentricity != null }
        }

    /** A frame's total guide RMS. */
    fun rmsValue(aw: GuidedSub): Double = aw.rms.totalRms()

    /**
     * A frame's reading for [metric] — FWHM or eccentricity. Null where the
     * eccentricity is absent.
     */
    fun metricValue(aw: GuidedSub, metric: PlotMetric): Double? =
        if (metric == PlotMetric.FWHM) aw.fwhm else aw.eccentricity

    /**
     * The limit of an axis running [0, limit]: the 95th percentile of [values]
     * with a quarter of headroom, kept between [floor] and the largest value
     * (or [floor]), then rounded up to a nice step. Points beyond it are pinned
     * to the edge and counted by [countOutliers].
     */
    fun axisLimit(values: List<Double>, floor: Double): Double {
        // An empty list gives the floor as the limit, and sorting and ranking are skipped.
        val worst = values.maxOrNull() ?: return floor
        val sorted = values.sorted()
        // Index of the 95th percentile. With 20 values, ceil(19.0) - 1 = 18, the second largest.
        // The clamp keeps one value at index 0.
        val rank = (ceil(0.95 * sorted.size).toInt() - 1).coerceIn(0, sorted.size - 1)
        // Adds a quarter of headroom, then clamps it: never below the floor, never past the
        // largest value. If every value is under the floor, the cap is raised to the floor too.
        // Example: p95 2.0, largest 2.2, floor 1.0 gives 2.5, capped to 2.2.
        val scale = (sorted[rank] * 1.25).coerceAtLeast(floor).coerceAtMost(worst.coerceAtLeast(floor))
        // Reached only when the floor is zero or negative. 1.0 keeps the axis from having no
        // width.
        return if (scale <= 0.0) 1.0 else {
            val step = GuidingChartFormatter.niceStep(scale / 4)
            // Rounds up to a whole number of steps. The 1e-9 stops a limit already on a step from
            // being pushed up one more step by rounding error.
            ceil(scale / step - 1e-9) * step
        }
    }

    /**
     * The floor of 1.0 keeps the RMS axis at least one unit long when every frame guided tightly.
     */
    fun rmsAxisLimit(frames: List<GuidedSub>): Double =
        axisLimit(frames.map { rmsValue(it) }, floor = 1.0)

    /** Eccentricity's axis is fixed at 1; FWHM's is fitted to the frames. */
    fun metricAxisLimit(frames: List<GuidedSub>, metric: PlotMetric): Double =
        if (metric == PlotMetric.ECCENTRICITY) 1.0 else axisLimit(frames.map { it.fwhm }, floor = 1.0)

    /** Whether a frame lies beyond either axis limit, and so is pinned to the edge. */
    fun isOutlier(aw: GuidedSub, metric: PlotMetric, rmsLimit: Double, metricLimit: Double): Boolean =
        rmsValue(aw) > rmsLimit + 1e-9 || (metricValue(aw, metric) ?: 0.0) > metricLimit + 1e-9

    /** How many points a metric's axes are holding back onto their edges. */
    fun countOutliers(
        frames: List<GuidedSub>, metric: PlotMetric, rmsLimit: Double, metricLimit: Double
    ): Int = frames.count { isOutlier(it, metric, rmsLimit, metricLimit) }

    /** The note naming what the axes cut off — null when nothing was pinned. */
    fun pinnedNote(outliers: Int): String? =
        if (outliers <= 0) null else "▲ ${subs(outliers)} beyond the axes, pinned to the edge."

    /**
     * What a tapped point says: its time, RMS, FWHM and eccentricity, and
     * whether it was rejected or lies beyond the axes.
     */
    fun describeFrame(aw: GuidedSub, au: ScaleUnit, beyondAxes: Boolean): String = buildString {
        append(timeStamp.format(aw.startLocal))
        append(" · RMS ${GuidingChartFormatter.describeRmsTotals(aw.rms, au)} over ${aw.rms.frames} frames")
        append(" · FWHM ${decimal(aw.fwhm)} px")
        aw.eccentricity?.let { append(" · eccentricity ${decimal(it)}") }
        if (aw.isSubValid()) append(" · rejected")
        if (beyondAxes) append(" · beyond the axes")
    }

    /**
     * The nearest frame to a tap at ([x], [y]), within [maxDistance] — or null
     * when no frame is that close.
     */
    fun nearestFrame(
        frames: List<GuidedSub>,
        toPoint: (GuidedSub) -> Pair<Float, Float>?,
        x: Float,
        y: Float,
        maxDistance: Float,
    ): GuidedSub? = frames
        .mapNotNull { frame -> toPoint(frame)?.let { (px, py) -> frame to hypot((px - x).toDouble(), (py - y).toDouble()) } }
        .filter { it.second <= maxDistance }
        .minByOrNull { it.second }?.first
}
