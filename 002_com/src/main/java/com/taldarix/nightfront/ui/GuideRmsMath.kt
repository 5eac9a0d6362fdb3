package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.ConditionsSample
import com.taldarix.nightfront.ninalog.GuideNight
import com.taldarix.nightfront.ninalog.GuideRms
import com.taldarix.nightfront.ninalog.GuideTargetRms
import com.taldarix.nightfront.ninalog.GuideWindow
import com.taldarix.nightfront.ninalog.ScaleUnit
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

/** The name the charts and report texts call [GuideRmsMath] by. */
typealias GuidingChartFormatter = GuideRmsMath

/**
 * Labels, text descriptions and axis arithmetic for the guiding chart.
 */
object GuideRmsMath {

    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /** The unit a value is written in beside a number: `1.34″`, `6.2 px`. Arcseconds take the mark with
     * no space; pixels take a space. */
    fun unitLabel(unit: ScaleUnit): String = if (unit == ScaleUnit.ARCSEC) "″" else " px"

    /** The name of an x-axis mode of the chart. */
    fun axisModeLabel(mode: GuideRmsAxis): String =
        if (mode == GuideRmsAxis.TIME) "Against time" else "Against altitude"

    /** The RMS axis title for [unit]. */
    fun guideRmsLabel(unit: ScaleUnit): String = "Guide RMS (${unitLabel(unit).trim()})"

    /** The chart's axis titles for the current mode, unit and seeing overlay state. */
    fun axisTitles(mode: GuideRmsAxis, unit: ScaleUnit, seeingOverlay: Boolean): Pair<String, String> {
        val xTitle = if (mode == GuideRmsAxis.TIME) "Time of day (hh:mm)" else "Altitude (°)"
        // The overlay title always names arcseconds, whatever [unit] is.
        val yTitle = if (seeingOverlay) "Guide RMS and seeing FWHM (″)" else guideRmsLabel(unit)
        return xTitle to yTitle
    }

    /** The legend entry for the total RMS line. */
    fun totalRmsLegend(unit: ScaleUnit): String = "● Total RMS (${unitLabel(unit).trim()})"

    /** The seeing samples drawn over the chart: only in time mode on an arcsecond night, only those
     * within [range], ordered by their x position. */
    fun seeingPoints(
        night: GuideNight,
        samples: List<ConditionsSample>?,
        mode: GuideRmsAxis,
        range: ClosedFloatingPointRange<Double>?,
    ): List<SeeingPoint> {
        if (mode != GuideRmsAxis.TIME || night.unit != ScaleUnit.ARCSEC || range == null || samples.isNullOrEmpty()) {
            return emptyList()
        }
        // Counting from noon of the night's date keeps x increasing across midnight. For example,
        // 23:30 is 690 and 01:15 the next day is 795. [axisValue] uses the same origin, so seeing
        // points line up with windows.
        val noon = night.night.atTime(12, 0)
        return samples.mapNotNull { sample ->
            sample.seeingFwhmArcsec?.let { fwhm ->
                val x = Duration.between(noon, sample.at).toMillis() / 60_000.0
                // Both ends of [range] are inclusive.
                if (x < range.start || x > range.endInclusive) null else SeeingPoint(sample.at, x, fwhm)
            }
        }.sortedBy { it.x }
    }

    /** One line describing a seeing sample, noting when it lies above [yMax]. */
    fun describeSeeingPoint(point: SeeingPoint, yMax: Double?): String = buildString {
        val fwhm = String.format(Locale.US, "%.1f", point.fwhmArcsec)
        append("${timeFormatter.format(point.at)} · seeing FWHM $fwhm″ (Observing Conditions device)")
        // A value within 1e-9 of yMax counts as reaching the axis, not lying above it.
        if (yMax != null && point.fwhmArcsec > yMax + 1e-9) append(" · above the axis")
    }

    /** The seeing sample closest to [x], if one lies within [maxDistance] of it. */
    fun nearestSeeingPoint(points: List<SeeingPoint>, x: Double, maxDistance: Double): SeeingPoint? =
        points.map { it to abs(it.x - x) }
            .filter { it.second <= maxDistance }
            .minByOrNull { it.second }
            ?.first

    /** A seeing sample placed on the chart's x axis. */
    data class SeeingPoint(val at: LocalDateTime, val x: Double, val fwhmArcsec: Double)

    /**
     * Locale.US keeps a '.' decimal point whatever the device locale.
     */
    private fun Double.two(): String = String.format(Locale.US, "%.2f", this)

    /**
     * Thousands are grouped, as in "1,234 frames". Only exactly 1 takes the singular, so 0 gives
     * "0 frames".
     */
    private fun Int.plural(noun: String): String =
        String.format(Locale.US, "%,d %s%s", this, noun, if (this == 1) "" else "s")

    fun describeRmsTotals(rms: GuideRms, unit: ScaleUnit): String =
        "${rms.totalRms().two()}${unitLabel(unit)} (RA ${rms.raRms.two()}, Dec ${rms.decRms.two()})"

    /** A table caption naming the night the table is of. */
    fun describeNight(date: LocalDate): String = "Guiding · night of $date"

    /** Null when the night has no overall RMS. */
    fun describeRmsSummary(night: GuideNight): String? {
        val overall = night.overall ?: return null
        return "RMS ${describeRmsTotals(overall, night.unit)} " +
            "over ${overall.frames.plural("frame")}."
    }

    /** One line for a target's RMS. */
    fun describeTargetRms(targetRms: GuideTargetRms, unit: ScaleUnit): String =
        "${targetRms.target}: ${describeRmsTotals(targetRms.rms, unit)} · " +
            "${targetRms.rms.frames.plural("frame")}"

    /** Notes on what the chart leaves out or shows in pixels. */
    fun buildNotes(night: GuideNight): List<String> = buildList {
        if (night.unit == ScaleUnit.PIXEL) add("In pixels: PHD2's log states no focal length.")
        if (night.otherUnitFrames > 0) {
            add("${night.otherUnitFrames.plural("frame")} in pixels left out: their log states no focal length.")
        }
        if (night.untargetedFrames > 0) {
            add("${night.untargetedFrames.plural("frame")} between targets: in the night's RMS only.")
        }
        if (night.countUnusableWindows() > 0) {
            add("${night.countUnusableWindows().plural("window")} under 5 frames not drawn.")
        }
    }

    /** One line describing a window: hh:mm times, target, RMS, frames, altitude, and whether its RMS
     * lies above [yMax]. */
    fun describeInterval(window: GuideWindow, unit: ScaleUnit, yMax: Double?): String = buildString {
        append(timeFormatter.format(window.first))
        append("–")
        append(timeFormatter.format(window.last))
        append(" · ${window.target ?: "between targets"}")
        append(" · ${describeRmsTotals(window.rms, unit)}")
        append(" · ${window.rms.frames.plural("frame")}")
        window.altitudeDeg?.let { append(" · altitude ${it.roundToInt()}°") }
        if (yMax != null && isAboveAxis(window, yMax)) append(" · above the axis")
    }

    /** The axis position: minutes after noon in time mode, degrees in altitude mode. Null when the
     * window has no altitude in altitude mode. */
    fun axisValue(window: GuideWindow, mode: GuideRmsAxis): Double? = when (mode) {
        GuideRmsAxis.TIME -> Duration.between(window.night.atTime(12, 0), window.midpoint()).toMillis() / 60_000.0
        GuideRmsAxis.ALTITUDE -> window.altitudeDeg
    }

    /** The usable windows that have a position under [mode]. */
    fun intervalsWithValue(night: GuideNight, mode: GuideRmsAxis): List<GuideWindow> =
        night.usableWindows().filter { axisValue(it, mode) != null }

    /** The x extent the chart draws under [mode]: the given intervals, padded to round tick
     * boundaries (hours in time mode, tens of degrees in altitude mode, clamped to 0–90°). Null
     * when no interval has a position. */
    fun axisRange(windows: List<GuideWindow>, mode: GuideRmsAxis): ClosedFloatingPointRange<Double>? {
        val x = windows.mapNotNull { axisValue(it, mode) }
        if (x.isEmpty()) return null
        val tick = if (mode == GuideRmsAxis.TIME) 60.0 else 10.0
        var first = floor(x.min() / tick) * tick
        var last = ceil(x.max() / tick) * tick
        // When every position sits on one tick boundary, floor equals ceil. This widens the range
        // to one tick, so x = 120 becomes 120..180 instead of a zero-width range.
        if (last <= first) last = first + tick
        if (mode == GuideRmsAxis.ALTITUDE) {
            first = first.coerceAtLeast(0.0)
            // After the 90° cap, the span is widened again so it always covers at least one tick.
            last = last.coerceAtMost(90.0).coerceAtLeast(first + tick)
        }
        return first..last
    }

    /** The x-axis labels under [mode]: hour:minute ticks on round hours in time mode (every 2 h over
     * spans wider than 8 h), round altitudes every 10° in altitude mode. */
    fun axisTicks(
        range: ClosedFloatingPointRange<Double>,
        mode: GuideRmsAxis,
        date: LocalDate,
    ): List<Pair<Double, String>> {
        val step = when (mode) {
            // 480 minutes is 8 hours.
            GuideRmsAxis.TIME -> if (range.endInclusive - range.start > 480.0) 120.0 else 60.0
            GuideRmsAxis.ALTITUDE -> 10.0
        }
        return sequence {
            // Rounding up starts on a step multiple. With 120-minute steps, a range of 60..600
            // gets its first tick at 120.
            var t = ceil(range.start / step) * step
            // The epsilon lets the last tick land on endInclusive despite float accumulation.
            while (t <= range.endInclusive + 1e-9) {
                yield(
                    t to when (mode) {
                        // Minutes past 720 run into the next day, so 780 is labelled 01:00.
                        GuideRmsAxis.TIME -> timeFormatter.format(date.atTime(12, 0).plusMinutes(t.toLong()))
                        GuideRmsAxis.ALTITUDE -> "${t.roundToInt()}°"
                    },
                )
                t += step
            }
        }.toList()
    }

    /** The y bound for a set of windows: 1.25× the 95th percentile (nearest rank) of their total, RA
     * and Dec RMS values, at least 1.0 but never above the largest total RMS. 0.0 without windows. */
    fun rmsUpperBound(windows: List<GuideWindow>): Double {
        if (windows.isEmpty()) return 0.0
        val largest = windows.maxOf { it.rms.totalRms() }
        val values = windows
            .flatMap { listOf(it.rms.totalRms(), it.rms.raRms, it.rms.decRms) }
            .sorted()
        // This is the nearest-rank index. With 4 windows there are 12 values, and ceil(11.4) − 1 =
        // 11 picks the largest; with 20 values it picks index 18. The list is never empty here,
        // since every window adds three values.
        val rank = (ceil(0.95 * values.size).toInt() - 1).coerceIn(0, values.size - 1)
        // The floor of 1.0 is applied before the cap, so when the largest total is under 1.0 the
        // bound is that total, not 1.0.
        return (values[rank] * 1.25).coerceAtLeast(1.0).coerceAtMost(largest)
    }

    /** The y bound for RMS and, in the seeing-overlay view, the seeing samples together, so both
     * series share one axis. With an empty [seeing] this is exactly [rmsUpperBound]. */
    fun upperBoundWithSeeing(windows: List<GuideWindow>, seeing: List<Double>): Double {
        val rms = rmsUpperBound(windows)
        if (seeing.isEmpty()) return rms
        val sorted = seeing.sorted()
        val rank = (ceil(0.95 * sorted.size).toInt() - 1).coerceIn(0, sorted.size - 1)
        // Bounded by the largest sample, and never below the RMS bound.
        return max(rms, (sorted[rank] * 1.25).coerceAtMost(sorted.last()))
    }

    /** The plot's y ceiling: [upperBoundWithSeeing] rounded up to the next multiple of the y-tick
     * step; 1.0 when that bound is not positive. */
    fun niceUpperBound(windows: List<GuideWindow>, seeing: List<Double>): Double {
        val bound = upperBoundWithSeeing(windows, seeing)
        if (bound <= 0) return 1.0
        val step = niceStep(bound / 4)
        // The small epsilon keeps a bound that is already a multiple of the step from being lifted
        // a whole step by float error. For example, a bound of 2.5 gives a step of niceStep(0.625)
        // = 1.0 and a ceiling of 3.0, while a bound of 1.0 gives a step of 0.5 and stays 1.0.
        return ceil(bound / step - 1e-9) * step
    }

    /** Whether an interval's RMS lies above the plot bound [yMax]; reaching it exactly does not
     * count. */
    fun isAboveAxis(window: GuideWindow, yMax: Double): Boolean = window.rms.totalRms() > yMax + 1e-9

    fun countAboveAxis(windows: List<GuideWindow>, yMax: Double): Int =
        windows.count { isAboveAxis(it, yMax) }

    /** The note naming the [n] window(s) above the axis; null when there are none. */
    fun describeTotalAboveAxisNote(n: Int): String? =
        if (n <= 0) null else "▲ ${n.plural("window")} above the axis, pinned to the top edge."

    /** The y-axis tick values from 0 up to [yMax], in steps of [niceStep] of a quarter of it. */
    fun rmsTicks(yMax: Double): List<Double> {
        val step = niceStep(yMax / 4)
        // The epsilon keeps the top tick when float division falls just short. For example, yMax
        // 0.3 has step 0.1, and 0.3 / 0.1 = 2.9999999999999996 would otherwise drop the 0.3 tick.
        return (0..(yMax / step + 1e-9).toInt()).map { it * step }
    }

    /** A tick value rounded to two decimals, without trailing zeros. */
    fun formatTick(value: Double): String =
        BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /** The smallest 1, 2, 5 or 10 times a power of ten that is at least [raw]. */
    fun niceStep(raw: Double): Double {
        // [raw] must be positive. At zero, log10 gives −∞, the magnitude becomes 0 and the
        // fraction is not a number. For example, niceStep(0.625) has magnitude 0.1 and fraction
        // 6.25, which gives 1.0; niceStep(3.0) gives 5.0.
        val magnitude = 10.0.pow(floor(log10(raw)))
        val fraction = raw / magnitude
        return magnitude * when {
            fraction <= 1.0 -> 1.0
            fraction <= 2.0 -> 2.0
            fraction <= 5.0 -> 5.0
            else -> 10.0
        }
    }

    /** The window whose position under [mode] is closest to [x], if one lies within [maxDistance]. */
    fun nearestWindow(windows: List<GuideWindow>, mode: GuideRmsAxis, x: Double, maxDistance: Double): GuideWindow? =
        windows.mapNotNull { window -> axisValue(window, mode)?.let { window to abs(it - x) } }
            .filter { it.second <= maxDistance }
            .minByOrNull { it.second }
            ?.first
}
