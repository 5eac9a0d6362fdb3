/*
 * Helpers for drawing the Gantt chart. Bars get a color from a hashed key or from a parsed hex
 * string, and long target names are cut down to bar labels. Text styles are built from
 * ChartColors, and DrawScope extensions paint row backgrounds and altitude trend lines.
 * drawTrendLines samples the target's position across a time range and turns each sample into
 * altitude and azimuth. The caller's valueAt supplies each X, scaleY supplies each Y, and any
 * horizon mask is shaded under the curve.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.resolveLabel
import com.taldarix.nightfront.ui.theme.ChartColors

/** Rotating palette for bars keyed by a string. */
private val palette = listOf(
    Color(0xFFE0B060),
    Color(0xFF80C0E0),
    Color(0xFFD080D0),
    Color(0xFF90D090),
    Color(0xFFE08080),
    Color(0xFF9090E0),
    Color(0xFFC0C060),
    Color(0xFF60C0A0),
)

/**
 * Used as the bar text style's color, so that style holds no concrete color of its own.
 */
private val fallbackColor = Color.Unspecified

/** Font sizes of the bar and row labels and of the time axis. */
private val labelTextSize = 11.sp
private val axisTextSize = 10.sp

/** Stable palette choice for a bar keyed by [key]. */
fun paletteColorFor(key: String): Color =
    palette[Math.abs(key.hashCode()) % palette.size]

/** Parses a `#RRGGBB` hex color, or null when it isn't one. */
fun parseHexColor(hex: String?): Color? {
    // Only a leading '#' plus exactly six characters passes, so "#FFF" or "FF0000" return null.
    if (hex == null || !hex.startsWith("#") || hex.length != 7) return null
    // toInt(16) throws on non-hex digits such as "#GG0000", which is caught and mapped to null.
    return try {
        Color(
            red = hex.substring(1, 3).toInt(16),
            green = hex.substring(3, 5).toInt(16),
            blue = hex.substring(5, 7).toInt(16),
        )
    } catch (e: Throwable) {
        null
    }
}

/** A target's label on its bar, kept within 20 characters. */
fun shortLabel(target: Target): String {
    // Names of 20 characters or fewer are returned unchanged.
    if (target.displayName.length <= 20) return target.displayName
    val tag = if (target.hasMosaic) " ${target.resolveLabel()}" else ""
    // Room left for the base name once the tag is reserved; a 3-character tag leaves 17.
    val budget = 20 - tag.length
    // A tag of 21 or more characters leaves no room, so only the label, cut to 20, is shown.
    if (budget <= 0) return target.resolveLabel().take(20)
    val base = target.mosaicName ?: target.displayName
    // A 30-character mosaic name with tag " P3" becomes its first 17 characters, trailing spaces
    // trimmed, plus " P3".
    return base.take(budget).trimEnd() + tag
}

fun buildTextStyles(colors: ChartColors) = GanttTextStyles(
    label = TextStyle(color = colors.label, fontSize = labelTextSize),
    axis = TextStyle(color = colors.axis, fontSize = axisTextSize),
    date = TextStyle(color = colors.date, fontSize = labelTextSize),
    bar = TextStyle(color = fallbackColor, fontSize = axisTextSize),
)

/**
 * Styles are rebuilt only when colors changes between recompositions.
 */
@Composable
fun rememberGanttTextStyles(colors: ChartColors) = remember(colors) { buildTextStyles(colors) }

/** Converts an altitude in degrees to a canvas Y coordinate inside the given band. */
private fun scaleY(top: Float, height: Float, altitude: Double): Float =
    top + height - (altitude / 90.0 * height * 0.85).toFloat()

fun DrawScope.drawRowBackground(color: Color, topLeft: Offset, size: Size, colors: ChartColors) {
    // The fill uses 85% alpha, and the optional outline is a 1px stroke over the same rectangle.
    drawRect(color = color.copy(alpha = 0.85f), topLeft = topLeft, size = size)
    colors.rowOutline?.let { outline ->
        drawRect(color = outline, topLeft = topLeft, size = size, style = Stroke(width = 1f))
    }
}

fun DrawScope.drawTrendLines(
    target: Target,
    session: ImagingSession,
    range: LongRange,
    valueAt: (Long) -> Float,
    top: Float,
    height: Float,
    colors: ChartColors,
) {
    val sampleCount = 48
    // Samples 0 to 48 give 49 points; a span of 9600 gives a step of 200, and spans under 48 fall
    // back to a step of 1.
    val step = ((range.last - range.first) / sampleCount).coerceAtLeast(1L)
    // Altitude 0 maps to top + height, the bottom of the band.
    val bottomY = scaleY(top, height, 0.0)
    val horizon = session.criteria.horizon?.takeIf { it.hasAtLeastTwoPoints() }
    val points = ArrayList<Offset>()
    val horizonPixels = ArrayList<Offset>()
    for (i in 0..sampleCount) {
        // The clamp only matters when the step was raised to 1, keeping later samples at
        // range.last.
        val ts = (range.first + i * step).coerceAtMost(range.last)
        val ra = session.schedule.raDegAt(target, ts)
        val dec = session.schedule.decDegAt(target, ts)
        val altAz = HorizonCalculator.toAltAz(ra, dec, session.location, ts)
        val x = valueAt(ts)
        // Samples below zero altitude are left out of the trend line.
        if (altAz.altitude >= 0.0) points.add(Offset(x, scaleY(top, height, altAz.altitude)))
        if (horizon != null) {
            // The mask altitude at this sample's azimuth is clamped to 0–90 degrees so it stays
            // inside the band.
            val limit = horizon.altitudeAt(altAz.azimuth).coerceIn(0.0, 90.0)
            horizonPixels.add(Offset(x, scaleY(top, height, limit)))
        }
    }
    if (horizonPixels.size >= 2) {
        // Shade the region below the horizon mask.
        val shade = Path().apply {
            // The polygon runs from the band bottom, along the mask and back down, filling the
            // area under the horizon.
            moveTo(horizonPixels.first().x, bottomY)
            horizonPixels.forEach { lineTo(it.x, it.y) }
            lineTo(horizonPixels.last().x, bottomY)
            close()
        }
        drawPath(shade, color = colors.horizon.copy(alpha = 0.35f))
    }
    // Successive kept points are joined, and fewer than two points draw nothing.
    for (i in 0 until points.size - 1) {
        drawLine(colors.trend, points[i], points[i + 1], strokeWidth = 1.5f)
    }
}
