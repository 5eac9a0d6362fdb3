/*
 * Draws a one-night altitude chart for a sky position: the target's altitude curve, a horizon
 * floor beneath it, the Moon's dashed track and a phase disc, with time outside the dark window
 * shaded and usable windows filled under the target curve. The schedule is built from
 * tonight.schedule through DaylightCalculator.buildSchedule and rebuilt only when an input
 * changes. Every x and y comes from one TimeScale spanning that night between equal side insets.
 * When onCursor is given, a press or drag maps the finger's x back to an epoch second through a
 * TimeScale of the same span. Layers are painted back to front, so their order decides what covers
 * what.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.astro.DaylightCalculator
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.resolveZoneId
import com.taldarix.nightfront.theme.LocalAppColors

// Left gutter reserved for the altitude labels
private val ChartTopInset = 28.dp
// Bottom band reserved for the hour labels
private val TickLabelSize = 17.dp
/**
 * Gap handed to TimeAxis.hourStepFor together with the measured label width when choosing the hour
 * step.
 */
private val MarkerInset = 4.dp
// Radius of the Moon disc
private val HourLabelOffset = 5.dp
// Halo drawn around the Moon disc
private val StrokeWidth = 1.2.dp

@Composable
fun NightAltitudeChart(
    raDeg: Double,
    decDeg: Double,
    location: Location,
    twilightType: TwilightType,
    minAltitudeDeg: Double,
    horizon: HorizonProfile?,
    tonight: DayRowData,
    modifier: Modifier = Modifier,
    caption: String = "Tonight",
    tip: String = "Altitude by hour: target, Moon and your horizon; shaded is usable dark time",
    cursorEpochSec: Long? = null,
    onCursor: ((Long) -> Unit)? = null
) {
    // Night span that the time axis is built on; when it is null, schedule is null too and only
    // the caption is drawn.
    val segment = tonight.schedule
    val date = tonight.date

    // Keyed on every input buildSchedule reads plus the date, so the schedule is rebuilt only when
    // one of them changes.
    val schedule = remember(raDeg, decDeg, location, twilightType, minAltitudeDeg, horizon, date, segment) {
        segment?.let { DaylightCalculator.buildSchedule(raDeg, decDeg, location, it, minAltitudeDeg, horizon) }
    }
    // Moon samples for the same night; drawn as the dashed curve and used again to place the Moon
    // disc at the current time.
    val moonTrack = tonight.segment
    // Recomputed only when the location changes; handed to TimeAxis.hourTicks to place the hour
    // ticks.
    val zone = remember(location) { resolveZoneId(location) }

    val colors = LocalAppColors.current
    val primary = MaterialTheme.colorScheme.primary
    val outline = MaterialTheme.colorScheme.outline
    val textColor = MaterialTheme.colorScheme.onSurface
    val textMeasurer = rememberTextMeasurer()
    // Both label styles share chartLabelFontSize; hour labels use the text colour and the 60°
    // label uses the outline colour.
    val tickStyle = TextStyle(color = textColor, fontSize = chartLabelFontSize)
    val gridLabelStyle = TextStyle(color = outline, fontSize = chartLabelFontSize)
    val captionStyle = plotCaptionStyle()
    val captionColor = plotCaptionBacking()
    val imageBg = MaterialTheme.colorScheme.surface

    // The pointer block below is keyed on Unit and never restarts, so it reads the callback and
    // span through these holders to see values from later recompositions.
    val currentOnCursor by rememberUpdatedState(onCursor)
    val currentSpan by rememberUpdatedState(segment)

    val hoverModifier = if (onCursor != null) {
        Modifier.pointerInput(Unit) {
            awaitEachGesture {
                // Maps a horizontal position to a time and reports it
                fun report(x: Float) {
                    // With no night span there is no time axis, so the touch is ignored.
                    val track = currentSpan ?: return
                    val inset = ChartTopInset.toPx()
                    // Uses the same left inset and right edge, width minus inset, as the drawing,
                    // so a touch maps to the time drawn under the finger.
                    currentOnCursor?.invoke(
                        TimeScale(track, inset, size.width - inset, size.height.toFloat()).timeForX(x)
                    )
                }

                val down = awaitFirstDown()
                report(down.position.x)
                // Consuming the down and each drag change marks them handled, so other pointer
                // handlers that check consumption leave this gesture alone.
                down.consume()
                // Follows only this pointer until it lifts or is cancelled, reporting every move.
                drag(down.id) { change ->
                    report(change.position.x)
                    change.consume()
                }
            }
        }
    } else Modifier

    HoverTip(tip, modifier) {
        Box(Modifier.fillMaxWidth()) {
            Canvas(Modifier.fillMaxWidth().then(hoverModifier)) {
                val track = segment
                // Every path below starts from first() of a sample list, so an empty schedule must
                // skip the whole plot.
                if (track != null && schedule != null && schedule.samples.isNotEmpty()) {
                    val inset = ChartTopInset.toPx()
                    // Plot height leaves out the bottom band, so the hour labels sit below the
                    // curves.
                    val nightHeight = size.height - TickLabelSize.toPx()
                    val scale = TimeScale(track, inset, size.width - inset, nightHeight)
                    val right = scale.right
                    val now = tonight.now.longValue
                    // The width of "00" stands for any two-digit hour label when choosing how many
                    // hours to skip between ticks.
                    val labelWidth = textMeasurer.measure("00", tickStyle).size.width
                    // The span's length, sunrise minus sunset, is weighed against the plot width
                    // and the label width plus gap, so labels do not crowd.
                    val step = TimeAxis.hourStepFor(track.sunrise - track.sunset, scale.width, labelWidth.toFloat(), MarkerInset.toPx())
                    val ticks = TimeAxis.hourTicks(track, zone, step)
                    val hairline = 1.dp.toPx()

                    // Target curve
                    val targetPoints = schedule.samples.map {
                        Offset(scale.xForTime(it.t), scale.yForAltitude(it.altDeg))
                    }

                    // Clips to the plot rectangle so curves running past the altitude range or
                    // into the side gutters are cut off; the Moon disc and the labels are drawn
                    // after this block, outside the clip.
                    clipRect(inset, 0f, right, nightHeight) {
                        // Shade the time outside the dark window
                        val dark = track.night
                        // No dark window tonight means the whole span is shaded.
                        if (dark == null) {
                            drawRect(colors.dayShade, Offset(inset, 0f), Size(right - inset, nightHeight))
                        } else {
                            val darkStart = scale.xForTime(dark.first)
                            val darkEnd = scale.xForTime(dark.last)
                            // Each side is shaded only when the dark window starts after, or ends
                            // before, the plot edge, which avoids zero or negative widths.
                            if (darkStart > inset) {
                                drawRect(colors.dayShade, Offset(inset, 0f), Size(darkStart - inset, nightHeight))
                            }
                            if (darkEnd < right) {
                                drawRect(colors.dayShade, Offset(darkEnd, 0f), Size(right - darkEnd, nightHeight))
                            }
                        }

                        for (tick in ticks) {
                            val x = scale.xForTime(tick.t)
                            // Major ticks are drawn at 0.3 alpha, the rest at 0.12.
                            drawLine(
                                outline.copy(alpha = if (tick.major) 0.3f else 0.12f),
                                Offset(x, 0f), Offset(x, nightHeight), hairline
                            )
                        }

                        // Fixed guides at 30° and 60°; only the 60° line gets a label later.
                        for (altitude in listOf(30.0, 60.0)) {
                            val y = scale.yForAltitude(altitude)
                            drawLine(outline.copy(alpha = 0.14f), Offset(inset, y), Offset(right, y), hairline)
                        }

                        // Usable dark time under the target curve
                        if (schedule.shaded.isNotEmpty()) {
                            // The area is closed down to the plot bottom under the first and last
                            // samples so it can be filled; clipping it to each shaded window then
                            // fills only those stretches, e.g. a window from 23:00 to 02:00 fills
                            // under the curve between those two x positions only.
                            val area = Path()
                            area.moveTo(targetPoints.first().x, nightHeight)
                            area.curveThrough(targetPoints)
                            area.lineTo(targetPoints.last().x, nightHeight)
                            area.close()
                            for (window in schedule.shaded) {
                                clipRect(scale.xForTime(window.first), 0f, scale.xForTime(window.last), nightHeight) {
                                    drawPath(area, primary.copy(alpha = 0.2f))
                                }
                            }
                        }

                        // Horizon
                        val horizonPoints = schedule.samples.map {
                            // Same sample times as the target, but each sample's floorDeg gives
                            // the height.
                            Offset(scale.xForTime(it.t), scale.yForAltitude(it.floorDeg))
                        }
                        val horizonFill = Path()
                        horizonFill.moveTo(horizonPoints.first().x, nightHeight)
                        // Joined with straight segments rather than curveThrough, so the outline
                        // passes exactly through each sample.
                        for (point in horizonPoints) {
                            horizonFill.lineTo(point.x, point.y)
                        }
                        horizonFill.lineTo(horizonPoints.last().x, nightHeight)
                        horizonFill.close()
                        // Painted after the usable-time fill at 0.55 alpha, so it partly covers
                        // that fill where the two overlap.
                        drawPath(horizonFill, colors.horizon.copy(alpha = 0.55f))

                        val horizonLine = Path()
                        horizonLine.moveTo(horizonPoints.first().x, horizonPoints.first().y)
                        // The first point is already the moveTo start, so the line continues from
                        // the second.
                        for (point in horizonPoints.drop(1)) {
                            horizonLine.lineTo(point.x, point.y)
                        }
                        drawPath(horizonLine, outline, style = Stroke(hairline))

                        // Moon curve
                        if (moonTrack != null && moonTrack.samples.isNotEmpty()) {
                            val moonPoints = moonTrack.samples.map {
                                Offset(scale.xForTime(it.t), scale.yForAltitude(it.altDeg))
                            }
                            val moonPath = Path()
                            moonPath.moveTo(moonPoints.first().x, moonPoints.first().y)
                            moonPath.curveThrough(moonPoints)
                            // Dashed 3 dp on and 2 dp off, which sets the Moon track apart from
                            // the solid target line.
                            drawPath(
                                moonPath, colors.moonOutline,
                                style = Stroke(
                                    1.3.dp.toPx(),
                                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 2.dp.toPx()))
                                )
                            )
                        }

                        val targetPath = Path()
                        targetPath.moveTo(targetPoints.first().x, targetPoints.first().y)
                        targetPath.curveThrough(targetPoints)
                        // Drawn after the horizon and the Moon so the target curve stays on top.
                        drawPath(targetPath, primary, style = Stroke(1.6.dp.toPx()))

                        // Current time line
                        if (scale.containsTime(now)) {
                            val x = scale.xForTime(now)
                            drawLine(colors.nowLine, Offset(x, 0f), Offset(x, nightHeight), 1.4.dp.toPx())
                        }

                        // Cursor line
                        if (cursorEpochSec != null && scale.containsTime(cursorEpochSec)) {
                            val x = scale.xForTime(cursorEpochSec)
                            // Drawn in the surface colour, so it shows as a gap cut through the
                            // curves beneath it.
                            drawLine(imageBg, Offset(x, 0f), Offset(x, nightHeight), 1.6.dp.toPx())
                            val arrow = 4.dp.toPx()
                            val marker = Path()
                            marker.moveTo(x - arrow, 0f)
                            marker.lineTo(x + arrow, 0f)
                            // Downward triangle at the top edge: arrow = 4 dp gives 8 dp across
                            // and 5.6 dp deep.
                            marker.lineTo(x, arrow * 1.4f)
                            marker.close()
                            drawPath(marker, imageBg)
                        }
                    }

                    // Moon disc with its lit part
                    val moonNow = moonTrack?.let { DaylightCalculator.bestSlotAt(it, now) }
                    // moonNow comes from DaylightCalculator.bestSlotAt on the Moon track at now;
                    // with no track or no result, no disc is drawn.
                    if (moonNow != null) {
                        val radius = HourLabelOffset.toPx()
                        // Gets the plot's left, right and bottom bounds and the radius along with
                        // the raw position, so the disc centre is placed against the plot edges.
                        val point = TimeAxis.clampedPoint(
                            scale.xForTime(moonNow.t), scale.yForAltitude(moonNow.altDeg),
                            inset, right, nightHeight, radius
                        )
                        val center = Offset(point.x, point.y)
                        // Halo first: a disc StrokeWidth larger in the caption backing colour,
                        // then the dark disc, the lit part and the outline on top.
                        drawCircle(captionColor, radius + StrokeWidth.toPx(), center)
                        drawCircle(colors.moonShadow, radius, center)
                        val phase = TimeAxis.moonArcs(moonNow.waxing, moonNow.illuminatedFraction)
                        val lit = Path()
                        // The lit shape starts at the top of the disc; in Compose's clockwise,
                        // y-down angles -90° is the top, and the limb arc sweeps limbSweepDeg
                        // along the outer edge.
                        lit.moveTo(point.x, point.y - radius)
                        lit.arcTo(
                            Rect(point.x - radius, point.y - radius, point.x + radius, point.y + radius),
                            -90f, phase.limbSweepDeg, false
                        )
                        // The terminator is an ellipse as tall as the disc with this half-width,
                        // arced from the bottom (90°) by terminatorSweepDeg.
                        val innerHalfWidth = phase.terminatorRxFraction * radius
                        // Below half a pixel the ellipse is too thin to arc, so a straight line
                        // back to the top closes the shape, e.g. a 10 px radius with fraction 0.03
                        // gives 0.3 px.
                        if (innerHalfWidth < 0.5f) {
                            lit.lineTo(point.x, point.y - radius)
                        } else {
                            lit.arcTo(
                                Rect(point.x - innerHalfWidth, point.y - radius, point.x + innerHalfWidth, point.y + radius),
                                90f, phase.terminatorSweepDeg, false
                            )
                        }
                        lit.close()
                        drawPath(lit, colors.moonLit)
                        drawCircle(colors.moonOutline, radius, center, style = Stroke(0.9.dp.toPx()))
                    }

                    // Placed at x = 0 in the left gutter and centred vertically on the 60° grid
                    // line.
                    val sixtyLabel = textMeasurer.measure("60\u00b0", gridLabelStyle)
                    drawText(
                        sixtyLabel,
                        topLeft = Offset(0f, scale.yForAltitude(60.0) - sixtyLabel.size.height / 2f)
                    )

                    // Hour tick labels
                    for (tick in ticks) {
                        // Only ticks flagged as labeled get text; the hour is zero-padded, so 7
                        // shows as "07".
                        if (tick.labeled) {
                            val x = scale.xForTime(tick.t)
                            val label = textMeasurer.measure(tick.hour.toString().padStart(2, '0'), tickStyle)
                            val width = label.size.width.toFloat()
                            // Labels are centred on their tick and skipped when fitsInside rejects
                            // them against the canvas width, so a label near an edge is dropped
                            // rather than cut.
                            if (TimeAxis.fitsInside(x, width, size.width)) {
                                drawText(label, topLeft = Offset(x - width / 2f, nightHeight + 1f))
                            }
                        }
                    }
                }

                // Outside the data check, so the caption shows even when there is no night span or
                // no samples.
                drawPlotCaption(textMeasurer, caption, captionStyle, captionColor)
            }
        }
    }
}
