package com.taldarix.nightfront.processing

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Renders a [TransitCurves.NormalizedCurve] into a PNG image with `java.awt`.
 */
object LightCurveChart {

    // What the horizontal axis actually represents, for the axis label.
    fun bjdLabel(l: Long): String = "BJD_TDB − $l (d)"

    /**
     * Joins caption fragments, trimmed, skipping any that are null or blank.
     */
    fun joinCaptionParts(first: String, second: String, third: String?, fourth: String?): String =
        listOf(first.trim(), second.trim(), third?.trim() ?: "", fourth?.trim() ?: "")
            .filter { it.isNotEmpty() }
            .joinToString(" · ")

    // Prefers a trailing yyyy-MM-dd date in the file name; otherwise derives the UTC
    // date from the first point's timestamp.
    fun extractObservationDate(fileName: String, curve: TransitCurves.NormalizedCurve): String {
        // The date must end the trimmed name, with only whitespace before the end. For example,
        // "run 2024-01-02" matches, but "2024-01-02 run" falls back to the timestamp.
        val trailingDate = Regex("(\\d{4}-\\d{2}-\\d{2})\\s*$").find(fileName.trim())?.groupValues?.get(1)
        if (trailingDate != null) return trailingDate
        // Converts a Julian Date to Unix milliseconds, since JD 2440587.5 is 1970-01-01T00:00 UTC
        // and a day has 86,400,000 ms. This uses the first point's jd, not its bjd, and throws
        // when the curve has no points.
        val firstTimeMs = ((curve.points.first().point.jdUtc - 2440587.5) * 86_400_000.0).toLong()
        return Instant.ofEpochMilli(firstTimeMs).atZone(ZoneOffset.UTC).toLocalDate().toString()
    }

    // Padded by 3% of the span, or by 1/144 d when the span is empty.
    fun paddedRange(values: List<Double>): ClosedFloatingPointRange<Double> {
        // Throws on an empty list. With lo = 10.0 and hi = 10.1, the pad is 0.003. With a single
        // value, the pad of 1/144 d is ten minutes on each side.
        val lo = values.min()
        val hi = values.max()
        val pad = if (hi > lo) (hi - lo) * 0.03 else 1.0 / 144.0
        return (lo - pad)..(hi + pad)
    }

    fun errorBarRange(points: List<TransitCurves.NormalizedPoint>): ClosedFloatingPointRange<Double> {
        val lo = points.minOf { it.flux - it.error }
        val hi = points.maxOf { it.flux + it.error }
        // A flat curve, where every flux ± error is equal, still gets a nonzero height of ±0.005
        // flux.
        val pad = if (hi > lo) (hi - lo) * 0.10 else 0.005
        return (lo - pad)..(hi + pad)
    }

    // A handful of readable ticks (1/2/5-step family) across the range.
    fun tickValues(range: ClosedFloatingPointRange<Double>, targetCount: Int = 6): List<Double> {
        val span = range.endInclusive - range.start
        // The negated test also catches a NaN span, not just zero or negative spans, and returns a
        // single tick at the start.
        if (!(span > 0)) return listOf(range.start)
        val rawStep = span / targetCount
        val step = niceStep(rawStep)
        val ticks = mutableListOf<Double>()
        // The first tick is the first multiple of step at or after the start. The 1e-9·step slack
        // keeps the last tick when repeated addition drifts just past the end.
        var t = ceil(range.start / step) * step
        while (t <= range.endInclusive + step * 1e-9) {
            ticks += t
            t += step
        }
        return ticks
    }

    private fun niceStep(rawStep: Double): Double {
        // rawStep must be positive, which tickValues ensures. For example, rawStep 0.034 gives
        // magnitude 0.01 and normalized 3.4, so the step is 0.05.
        val magnitude = 10.0.pow(floor(log10(rawStep)))
        val normalized = rawStep / magnitude
        val nice = when {
            normalized <= 1.0 -> 1.0
            normalized <= 2.0 -> 2.0
            normalized <= 5.0 -> 5.0
            else -> 10.0
        }
        return nice * magnitude
    }

    // Decimal places determined by the tick spacing itself, so e.g. 1 d spacing
    // renders as plain integers rather than "0.00"-style padding the precision
    // doesn't warrant.
    fun formatTick(value: Double, ticks: List<Double>): String {
        // With fewer than two ticks, the spacing falls back to 1.0, which gives zero decimals.
        val spacing = if (ticks.size >= 2) abs(ticks[1] - ticks[0]) else 1.0
        // Smallest number of decimals (up to 5) at which the spacing is a whole
        // number within float noise.
        var maxDecimals = 0
        // For spacing 0.05, 0 and 1 decimals give 0.05 and 0.5, which are not whole, so 2 decimals
        // are used. The loop stops at 5.
        while (maxDecimals < 5 && abs(spacing * 10.0.pow(maxDecimals) - round(spacing * 10.0.pow(maxDecimals))) > 1e-6) {
            maxDecimals++
        }
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
        return String.format(Locale.ROOT, "%.${maxDecimals}f", value)
    }

    /**
     * Renders the curve as a white-background scatter plot with error bars, the marked
     * transit band and, when given, dashed lines at [predictedIngressJd]/[predictedEgressJd].
     */
    fun renderPng(
        curve: TransitCurves.NormalizedCurve,
        observationDate: String,
        predictedIngressJd: Double?,
        predictedEgressJd: Double?,
    ): ByteArray {
        val points = curve.points
        require(points.isNotEmpty()) { "no points to draw" }

        val predicted = listOfNotNull(predictedIngressJd, predictedEgressJd)
        // The predicted times and mark bounds widen the x range, so they fall inside the plot
        // along with the data.
        val xRange = paddedRange(points.map { it.point.bjdTdb } + predicted + listOf(curve.mark.ingressBjd, curve.mark.egressBjd))
        val yRange = errorBarRange(points)
        // x tick labels are shown relative to the integer floor of the axis start.
        val axisShift = floor(xRange.start).toLong()
        val xTicks = tickValues(xRange)
        val yTicks = tickValues(yRange, targetCount = 5)

        val width = 1600
        val height = 900
        // This image type has no alpha and starts black, which is why the whole image is filled
        // white first.
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            g.color = Color.WHITE
            g.fillRect(0, 0, width, height)

            val marginLeft = 150.0
            val marginTop = 100.0
            val marginRight = width - 50.0
            val marginBottom = height - 140.0
            val plotWidth = marginRight - marginLeft
            val plotHeight = marginBottom - marginTop

            val tickFont = Font("SansSerif", Font.PLAIN, 22)
            val labelFont = Font("SansSerif", Font.PLAIN, 26)
            val titleFont = Font("SansSerif", Font.BOLD, 34)

            fun toPixelX(bjd: Double) = marginLeft + (bjd - xRange.start) / (xRange.endInclusive - xRange.start) * plotWidth
            // Subtracted from marginBottom because image y grows downward, so higher flux draws
            // higher.
            fun toPixelY(flux: Double) = marginBottom - (flux - yRange.start) / (yRange.endInclusive - yRange.start) * plotHeight

            // Transit band: a flat, muted fill behind everything else.
            val signalStartX = toPixelX(curve.mark.ingressBjd).coerceIn(marginLeft, marginRight)
            // Clamped to the plot area. coerceAtLeast(1) keeps a visible 1 px band when the two
            // edges coincide or are reversed.
            val signalEndX = toPixelX(curve.mark.egressBjd).coerceIn(marginLeft, marginRight)
            g.color = Color(232, 238, 247)
            g.fillRect(signalStartX.toInt(), marginTop.toInt(), (signalEndX - signalStartX).toInt().coerceAtLeast(1), plotHeight.toInt())

            g.font = tickFont
            val fm = g.fontMetrics
            // Horizontal grid lines and y tick labels
            g.stroke = BasicStroke(1f)
            for (yTick in yTicks) {
                val py = toPixelY(yTick)
                g.color = Color(0xD8, 0xD8, 0xD8)
                g.draw(Line2D.Double(marginLeft, py, marginRight, py))
                val label = formatTick(yTick, yTicks)
                g.color = Color(0x33, 0x33, 0x33)
                // Shifting the baseline by half the ascent roughly centres the label on its grid
                // line.
                g.drawString(label, (marginLeft - 12 - fm.stringWidth(label)).toFloat(), (py + fm.ascent / 2.0 - 2).toFloat())
            }
            // Vertical grid lines and x tick labels (relative to axisShift)
            for (xTick in xTicks) {
                val px = toPixelX(xTick)
                g.color = Color(0xD8, 0xD8, 0xD8)
                g.draw(Line2D.Double(px, marginTop, px, marginBottom))
                val label = formatTick(xTick - axisShift, xTicks)
                g.color = Color(0x33, 0x33, 0x33)
                g.drawString(label, (px - fm.stringWidth(label) / 2.0).toFloat(), (marginBottom + 12 + fm.ascent).toFloat())
            }

            // L-shaped axis frame: left + bottom spines only.
            g.color = Color.BLACK
            g.stroke = BasicStroke(2f)
            g.draw(Line2D.Double(marginLeft, marginTop, marginLeft, marginBottom))
            g.draw(Line2D.Double(marginLeft, marginBottom, marginRight, marginBottom))

            // Predicted ingress/egress, dashed vertical lines.
            g.color = Color(0x7A, 0x2E, 0x8A)
            g.stroke = BasicStroke(2.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(14f, 9f), 0f)
            for (jd in predicted) {
                val px = toPixelX(jd)
                if (px in marginLeft..marginRight) g.draw(Line2D.Double(px, marginTop, px, marginBottom))
            }

            // Error bars (roughly 60% opacity on the same ink colors as the dots).
            val baselineInk = Color(0x1F, 0x4E, 0x9C)
            val transitInk = Color(0xC4, 0x4A, 0x00)
            val markerRadius = 5.5
            // Error bars are drawn in a separate loop before any dot, so every dot sits on top of
            // every bar. Alpha 150/255 is about 59%.
            points.forEach { p ->
                val px = toPixelX(p.point.bjdTdb)
                val ink = if (curve.mark.contains(p.point.bjdTdb)) transitInk else baselineInk
                g.color = Color(ink.red, ink.green, ink.blue, 150)
                g.stroke = BasicStroke(1.5f)
                g.draw(Line2D.Double(px, toPixelY(p.flux - p.error), px, toPixelY(p.flux + p.error)))
            }

            // Conventional scatter: no connecting line.
            points.forEach { p ->
                val px = toPixelX(p.point.bjdTdb)
                val py = toPixelY(p.flux)
                val inTransit = curve.mark.contains(p.point.bjdTdb)
                val dot = Ellipse2D.Double(px - markerRadius, py - markerRadius, markerRadius * 2, markerRadius * 2)
                if (inTransit) {
                    g.color = Color.WHITE
                    g.fill(dot)
                    g.color = transitInk
                    g.stroke = BasicStroke(2.2f)
                    g.draw(dot)
                } else {
                    g.color = baselineInk
                    g.fill(dot)
                }
            }

            // Title + axis labels. The vertical label is drawn under a rotated
            // transform, which is restored afterwards.
            g.font = titleFont
            g.color = Color.BLACK
            g.drawString(observationDate, marginLeft.toFloat(), 56f)

            g.font = labelFont
            val labelFm = g.fontMetrics
            val xLabelWidth = labelFm.stringWidth(bjdLabel(axisShift))
            g.drawString(bjdLabel(axisShift), (marginLeft + (plotWidth - xLabelWidth) / 2).toFloat(), (height - 28).toFloat())
            // A -90 degree rotation, so the label reads bottom to top along the y axis.
            val yLabel = "Normalized flux (relative to the out-of-transit baseline)"
            val yLabelWidth = labelFm.stringWidth(yLabel)
            // The transform is restored so the legend below isn't drawn rotated.
            val saved = g.transform
            g.rotate(-Math.PI / 2.0)
            // Under the -90° rotation, the x argument is negated device y and 38 is device x.
            // Starting at the bottom edge of a centred span makes the label centred on the plot's
            // height.
            g.drawString(yLabel, (-(marginTop + (plotHeight + yLabelWidth) / 2)).toFloat(), 38f)
            g.transform = saved

            // Legend, in a row above the plot area.
            g.font = tickFont
            val legendFm = g.fontMetrics
            var legendX = marginLeft + 4
            val legendY = 86.0
            fun drawLegendEntry(drawMark: (Double, Double) -> Unit, label: String) {
                drawMark(legendX + 10, legendY - 7)
                g.color = Color(0x33, 0x33, 0x33)
                g.drawString(label, (legendX + 28).toFloat(), legendY.toFloat())
                // The next entry starts after the 28 px mark area, the text, and a 36 px gap.
                legendX += 28 + legendFm.stringWidth(label) + 36
            }
            drawLegendEntry({ cx, cy ->
                g.color = baselineInk
                g.fill(Ellipse2D.Double(cx - 5.5, cy - 5.5, 11.0, 11.0))
            }, "Baseline (outside the marked transit)")
            drawLegendEntry({ cx, cy ->
                g.color = Color.WHITE
                val d = Ellipse2D.Double(cx - 5.5, cy - 5.5, 11.0, 11.0)
                g.fill(d)
                g.color = transitInk
                g.stroke = BasicStroke(2.2f)
                g.draw(d)
            }, "Inside the marked transit")
            // This entry appears when at least one predicted time was given.
            if (predictedIngressJd != null || predictedEgressJd != null) {
                drawLegendEntry({ cx, cy ->
                    g.color = Color(0x7A, 0x2E, 0x8A)
                    g.stroke = BasicStroke(2.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(5f, 4f), 0f)
                    g.draw(Line2D.Double(cx - 10.0, cy, cx + 10.0, cy))
                }, "Predicted ingress and egress")
            }
        } finally {
            // Runs even when drawing throws, so the graphics context is always released.
            g.dispose()
        }

        val out = ByteArrayOutputStream()
        // ImageIO.write returns false rather than throwing when no writer handles the format.
        if (!ImageIO.write(image, "png", out)) throw IllegalStateException("no PNG writer is available")
        return out.toByteArray()
    }
}
