/*
 * Draws a per-row coverage timeline on a Compose Canvas. Each row's segments become colored bars
 * whose opacity follows the segment's span fraction. Partial segments get hatching, and each fill
 * range gets a two-stroke outline. A ChartScale built from the width, density, the model's start
 * and end seconds and the row count maps seconds and rows to pixels. The tap handler builds the
 * same scale from the latest model, so a tap resolves through the same mapping used for drawing
 * before statusAt picks the group id. legendEntries derives the legend from the states that
 * actually occur.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.ChartScale
import com.taldarix.nightfront.ui.EntryLabels
import com.taldarix.nightfront.ui.GapRange
import com.taldarix.nightfront.ui.GapKind
import com.taldarix.nightfront.ui.Timeline
import com.taldarix.nightfront.ui.theme.ChartColors
import com.taldarix.nightfront.theme.LocalAppColors
import kotlin.ranges.coerceAtLeast

/** Chart color of a segment state. */
fun ChartColors.stateColor(kind: GapKind): Color =
    when (kind) {
        // This when has no else branch, so it must cover every GapKind; a new kind will not
        // compile until it gets a color here.
        GapKind.COVERED -> coveredColor
        GapKind.ALTITUDE_GAP -> altitudeGapColor
        GapKind.MOON_GAP -> moonGapColor
        GapKind.MIXED_GAP -> mixedGapColor
        GapKind.NOTHING_ACTIVE -> idleColor
        GapKind.UNDERLOADED -> underloadedColor
    }

/** [stateColor], or the altitude-gap color when there is no state. */
fun ChartColors.colorOrDefault(kind: GapKind?): Color =
    if (kind != null) stateColor(kind) else altitudeGapColor

/**
 * The legend entries, in drawing order. Gap reasons only appear when the
 * timeline actually shows that state; the entry without a state marks
 * segments too short for any target to start.
 */
internal fun legendEntries(timeline: Timeline): List<Pair<GapKind?, String>> {
    // Gathers the distinct states across all rows into a set, so duplicates don't matter. An empty
    // timeline gives an empty set and a legend holding only the Covered entry.
    val states = timeline.rows.flatMap { row -> row.segments.map { it.state } }.toSet()
    val hasPartial = timeline.rows.any { row -> row.segments.any { it.partial } }
    return buildList {
        // Covered is always the first entry, even when no segment is covered.
        add(GapKind.COVERED to "Covered by Active targets")
        if (GapKind.ALTITUDE_GAP in states) add(GapKind.ALTITUDE_GAP to "Gap: below the horizon")
        if (GapKind.MOON_GAP in states) add(GapKind.MOON_GAP to "Gap: Moon")
        if (GapKind.MIXED_GAP in states) add(GapKind.MIXED_GAP to "Gap: below the horizon and Moon")
        if (GapKind.NOTHING_ACTIVE in states) add(GapKind.NOTHING_ACTIVE to "Gap: no Active target with work left")
        if (GapKind.UNDERLOADED in states) add(GapKind.UNDERLOADED to "Idle: Active targets projected finished")
        // Added last, and only when at least one segment in any row is partial.
        if (hasPartial) add(null to "Too short for any target to start")
    }
}

/**
 * The coverage timeline canvas. A tap maps to a row and a time; the group
 * at that point, if any, goes to [onGroupClick]. rememberUpdatedState
 * bridges the pointerInput(Unit) lambda to the latest model/callback across
 * recompositions.
 */
@Composable
fun RecommenderCoverageChart(
    model: Timeline,
    selectedGroupId: Int?,
    fill: List<GapRange>,
    onGroupClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAppColors.current
    val textMeasurer = rememberTextMeasurer()
    // Both styles are keyed on colors, so a TextStyle is rebuilt only when the theme colors
    // change.
    val axisStyle = remember(colors) { TextStyle(color = colors.axisLabelColor, fontSize = chartLabelFontSize) }
    val rowLabelStyle = remember(colors) { TextStyle(color = colors.rowLabelColor, fontSize = chartLabelFontSize) }
    val currentModel by rememberUpdatedState(model)
    val onTap by rememberUpdatedState(onGroupClick)
    val rowCount = model.rows.size
    // The canvas height grows with the row count, and the same count feeds both scales below.
    val heightDp = ChartScale.chartHeight(rowCount).dp

    Canvas(
        modifier =
            modifier
                .fillMaxWidth()
                .height(heightDp)
                .pointerInput(Unit) {
                    detectTapGestures { offset ->
                        val m = currentModel
                        // Rebuilt on every tap from the pointer-input size, which is an IntSize
                        // and so needs toFloat. The arguments mirror the draw-time scale; if they
                        // diverge, taps land on the wrong row or time.
                        val scale =
                            ChartScale(
                                width = size.width.toFloat(),
                                density = density,
                                axisStartSec = m.startSeconds,
                                axisEndSec = m.endSeconds,
                                rowCount = m.rows.size,
                            )
                        // A tap counts only if it falls inside a row and inside the time axis;
                        // either lookup returning null ends the handler silently.
                        val row = scale.yToRow(offset.y) ?: return@detectTapGestures
                        val sec = scale.xToSeconds(offset.x) ?: return@detectTapGestures
                        // statusAt yields a group id or null; on null the callback is not called.
                        m.statusAt(row, sec)?.let(onTap)
                    }
                },
    ) {
        // Must be built from the same inputs as the tap-time scale so drawing and hit-testing
        // agree.
        val scale = ChartScale(size.width, density, model.startSeconds, model.endSeconds, rowCount)
        drawRect(colors.backgroundColor, size = size)

        // Axis heading above the hour ticks, centered over the plot area.
        val axisLayout = textMeasurer.measure("Local time (hh:mm)", axisStyle)
        // Centers the heading horizontally over the plot and vertically in the tick band. With
        // plotLeft 60, plotRight 360 and a text width of 100, x = (60 + 360 - 100) / 2 = 160.
        drawText(
            axisLayout,
            topLeft =
                Offset(
                    x = (scale.plotLeft + scale.plotRight - axisLayout.size.width) / 2f,
                    y = (scale.tickHeight - axisLayout.size.height) / 2f,
                ),
        )

        // Label only every other hour when adjacent ticks are closer than
        // a rough label width.
        val ticks = model.hourLabels()
        val approxLabelPx = 40.dp.toPx()
        // Spacing is measured from the first two ticks only. For example, ticks 30 px apart
        // against a 40 px label width give gap 2, so labels appear at indices 0, 2, 4. With fewer
        // than two ticks the gap stays 1.
        val gap = if (ticks.size > 1 && scale.secondsToX(ticks[1].first) - scale.secondsToX(ticks[0].first) < approxLabelPx) 2 else 1

        // Hour grid lines, each with its label when not skipped.
        ticks.forEachIndexed { index, (sec, label) ->
            val x = scale.secondsToX(sec)
            // Every tick gets a grid line, labeled or not, running from just above the top margin
            // to the bottom of the canvas.
            drawLine(
                color = colors.gridLineColor,
                start = Offset(x, scale.topMargin - 2f),
                end = Offset(x, size.height),
                strokeWidth = 1f,
            )
            if (index % gap == 0) {
                val layout = textMeasurer.measure(label, axisStyle)
                drawText(
                    layout,
                    topLeft =
                        Offset(
                            x - layout.size.width / 2f,
                            scale.tickHeight + (scale.axisLabelHeight - layout.size.height) / 2f,
                        ),
                )
            }
        }

        // Row labels + bars.
        model.rows.forEachIndexed { rowIndex, row ->
            val rowY = scale.rowToY(rowIndex)
            // Subtracting barInset leaves a visible gap between neighbouring bars.
            val rowHeight = scale.rowHeight - scale.barInset
            val labelLayout =
                textMeasurer.measure(
                    EntryLabels.groupLabel(row.date),
                    rowLabelStyle,
                )
            drawText(
                labelLayout,
                topLeft =
                    Offset(
                        x = scale.leftMargin - labelLayout.size.width - 8.dp.toPx(),
                        y = rowY + (rowHeight - labelLayout.size.height) / 2f,
                    ),
            )
            for (seg in row.segments) {
                val x0 = scale.secondsToX(seg.startSec)
                val x1 = scale.secondsToX(seg.endSec)
                if (x1 <= x0) continue // zero-width guard (sliver)
                // Dim segments of groups other than the selected one.
                val unfocused =
                    selectedGroupId != null &&
                        seg.targetIndex != null && seg.targetIndex != selectedGroupId
                val alphaMul = if (unfocused) 0.45f else 1f
                // Opacity is spanFraction times the dimming factor. For example, a spanFraction of
                // 0.8 on an unfocused segment gives 0.8 × 0.45 = 0.36.
                drawRect(
                    color = colors.stateColor(seg.state).copy(alpha = seg.spanFraction * alphaMul),
                    topLeft = Offset(x0, rowY),
                    size = Size(x1 - x0, rowHeight),
                )
                if (seg.partial) {
                    // Stripes are drawn in the background color at 0.75 alpha over the
                    // already-filled bar, so they read as gaps in the bar.
                    drawHatching(
                        x0,
                        x1,
                        rowY,
                        rowHeight,
                        colors.backgroundColor.copy(alpha = 0.75f),
                    )
                }
            }
        }

        // Outline of every fill group whose row is on the chart: a wide
        // outer stroke with a narrower inner stroke on top.
        val stroke = 1.5.dp.toPx()
        for (group in fill) {
            // A fill group whose row matches no row is not outlined. If several rows share the
            // id, the first one is used.
            val rowIndex = model.rows.indexOfFirst { it.index == group.row }
            // indexOfFirst returns -1 when no row matches, which skips the group.
            if (rowIndex >= 0) {
                val x0 = scale.secondsToX(group.startSec)
                val x1 = scale.secondsToX(group.endSec)
                val rowY = scale.rowToY(rowIndex)
                val rowHeight = scale.rowHeight - scale.barInset
                // A stroke is centered on its rectangle's edge. Insetting by stroke with width
                // 2·stroke makes this band run from the bar edge to 2·stroke inward; the inner
                // stroke, inset by stroke/2 with width stroke, covers the outer half of that band.
                // With stroke 3 px, the outer band covers 0–6 px and the inner covers 0–3 px.
                // coerceAtLeast(1f) keeps very narrow groups from getting zero or negative sizes.
                drawRect(
                    color = colors.highlightOuterColor,
                    topLeft = Offset(x0 + stroke, rowY + stroke),
                    size =
                        Size(
                            (x1 - x0 - 2f * stroke).coerceAtLeast(1f),
                            (rowHeight - 2f * stroke).coerceAtLeast(1f),
                        ),
                    style = Stroke(width = 2f * stroke),
                )
                drawRect(
                    color = colors.highlightInnerColor,
                    topLeft = Offset(x0 + stroke / 2f, rowY + stroke / 2f),
                    size =
                        Size(
                            (x1 - x0 - stroke).coerceAtLeast(1f),
                            (rowHeight - stroke).coerceAtLeast(1f),
                        ),
                    style = Stroke(width = stroke),
                )
            }
        }
    }
}

/** Diagonal hatching clipped to the given rectangle. */
private fun DrawScope.drawHatching(
    left: Float,
    right: Float,
    top: Float,
    height: Float,
    color: Color,
) {
    val spacing = 5.dp.toPx()
    clipRect(left = left, top = top, right = right, bottom = top + height) {
        // Starting one height to the left lets the first 45° stripes enter the rectangle at its
        // left edge. Each stripe runs from bottom-left to top-right, and clipRect trims the
        // overhang. Example: left 100, right 130, height 20 and spacing 5 give starts 80, 85, …,
        // 125, which is 10 stripes.
        var x = left - height
        while (x < right) {
            drawLine(
                color = color,
                start = Offset(x, top + height),
                end = Offset(x + height, top),
                strokeWidth = 1.dp.toPx(),
            )
            x += spacing
        }
    }
}
