package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.astro.NightSpan
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/// Shared time-axis and chart geometry helpers.
object TimeAxis {
    /// Candidate hour intervals for axis labels, smallest first.
    private val hourSteps = listOf(3, 6, 12, 24)

    /// The smallest candidate hour interval whose spacing on a plot `widthPx`
    /// wide covering `totalSeconds` fits `labelWidth + spacing`; the largest
    /// when none does, and the smallest when there is no time span.
    fun hourStepFor(totalSeconds: Long, widthPx: Float, labelWidth: Float, spacing: Float): Int {
        // A zero or negative span would divide by zero below.
        if (totalSeconds <= 0) return hourSteps.first()
        // Example: 43200 s over 600 px is 50 px per hour; with label 80 and spacing 20, the 3-hour
        // step (150 px) fits.
        val pxPerHour = widthPx * 3600f / totalSeconds
        return hourSteps.firstOrNull { it * pxPerHour >= labelWidth + spacing } ?: hourSteps.last()
    }

    /// Whole-hour marks in `zone` strictly after sunset and before sunrise. Each
    /// mark flags whether its hour is a multiple of 3 and whether it is a
    /// multiple of `step`.
    fun hourTicks(span: NightSpan, zone: ZoneId, step: Int): List<HourMark> {
        val out = mutableListOf<HourMark>()
        var t = Instant.ofEpochSecond(span.sunset).atZone(zone).truncatedTo(ChronoUnit.HOURS)
        // A sunset exactly on the hour gets no mark, because marks must fall strictly after it.
        while (t.toEpochSecond() <= span.sunset) t = t.plusHours(1)
        while (t.toEpochSecond() < span.sunrise) {
            val h = t.hour
            // step must be non-zero, or h % step throws ArithmeticException.
            out.add(HourMark(t.toEpochSecond(), h, h % 3 == 0, h % step == 0))
            // plusHours follows the instant timeline, so across a daylight-saving change an hour
            // label may repeat or be missing.
            t = t.plusHours(1)
        }
        return out
    }

    /// True when a view of `size` centered at `center` fits inside `[0, limit]`.
    fun fitsInside(center: Float, size: Float, limit: Float): Boolean {
        // A view touching either bound still counts as fitting.
        return center - size / 2f >= 0f && center + size / 2f <= limit
    }

    /// Clamp a disk center (x, y) so a glyph of `radius` (plus 1) stays inside
    /// the box `[minX, maxX] × [0, height]`. The horizontal bounds are
    /// independent of the vertical ones; when the box is too small for the disk
    /// along an axis it centers on that axis's midpoint.
    fun clampedPoint(x: Float, y: Float, minX: Float, maxX: Float, height: Float, radius: Float): DiskCenter {
        val inset = radius + 1f
        // Example: radius 5 gives inset 6, so a box 10 wide centers the disk at its midpoint.
        val cx = if (maxX - minX <= 2 * inset) (minX + maxX) / 2f else x.coerceIn(minX + inset, maxX - inset)
        val cy = if (height <= 2 * inset) height / 2f else y.coerceIn(inset, height - inset)
        return DiskCenter(cx, cy)
    }

    /// Arcs for the moon's lit shape. `litPercent` is the illuminated fraction,
    /// clamped to [0, 1]; `waxing` picks the sweep direction. The terminator
    /// sweeps with the limb above half lit and against it otherwise.
    fun moonArcs(waxing: Boolean, litPercent: Double): MoonArcs {
        val f = litPercent.coerceIn(0.0, 1.0)
        // Sweep direction: positive when waxing, negative when waning.
        val s = if (waxing) 1f else -1f
        // At exactly half lit the terminator's ellipse collapses to a line (rx = 0).
        val terminatorSweep = if (f > 0.5) 180f * s else -180f * s
        return MoonArcs(
            limbSweepDeg = 180f * s,
            terminatorSweepDeg = terminatorSweep,
            terminatorRxFraction = abs(1.0 - 2.0 * f).toFloat(),
        )
    }
}
