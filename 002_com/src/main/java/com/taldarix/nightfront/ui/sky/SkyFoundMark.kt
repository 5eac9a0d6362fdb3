package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.skymap.SkyObjectLookup
import com.taldarix.nightfront.ui.common.HintTooltip
import com.taldarix.nightfront.theme.ChartColors
import kotlin.math.roundToInt

/**
 * Draws the "found" highlight centered on [target]'s sky position: a ring of the
 * label radius framed by short crosshair ticks, drawn twice (a wide backdrop stroke,
 * then a narrower accent stroke on top).
 *
 * Draws nothing when [target] doesn't project onto [view], or when its center lies
 * more than one radius outside the canvas.
 */
internal fun DrawScope.drawFoundMark(view: SkyView, target: SkyObjectLookup.Result, colors: ChartColors) {
    val point = view.project(target.raDeg, target.decDeg) ?: return
    val px = point.x.toFloat()
    val py = point.y.toFloat()
    val radius = LabelLayout.markerRadius(target.majorAxisDeg(), LabelLayout.toRadians(view))
    // The cull allows one radius of slack, so a ring whose center sits just off-canvas still shows
    // its edge. With radius 12, px = -10 is drawn and px = -13 is skipped.
    if (px < -radius || py < -radius) return
    if (px > size.width + radius || py > size.height + radius) return

    val center = Offset(px, py)
    // Crosshair tick length beyond the ring, in px.
    val tick = 8f
    // Wide backdrop stroke first, then the narrower accent stroke over it.
    val strokes = listOf(
        colors.markBackdrop to 4.5f,
        colors.markAccent to 2f,
    )
    // The backdrop must be drawn first. Both passes share the same geometry, so the wider stroke
    // shows as a (4.5 - 2) / 2 = 1.25 px border on each side of the accent.
    for ((color, width) in strokes) {
        drawCircle(color = color, radius = radius, center = center, style = Stroke(width))
        // Each tick starts at the ring's edge and extends outward by tick px.
        drawLine(color, Offset(px - radius - tick, py), Offset(px - radius, py), strokeWidth = width)
        drawLine(color, Offset(px + radius, py), Offset(px + radius + tick, py), strokeWidth = width)
        drawLine(color, Offset(px, py - radius - tick), Offset(px, py - radius), strokeWidth = width)
        drawLine(color, Offset(px, py + radius), Offset(px, py + radius + tick), strokeWidth = width)
    }
}

/**
 * Shows the "found" object's name in a pill placed relative to its ring by
 * [LabelLayout.labelBounds], followed by a close button that clears the mark.
 * Shows nothing when there is no found object or view, or when the object doesn't
 * project onto the view.
 */
@Composable
internal fun SkyFoundLabel(
    state: FramingState,
    colors: ChartColors,
    modifier: Modifier = Modifier,
) {
    val target = state.target ?: return
    val view = state.projection ?: return
    val point = view.project(target.raDeg, target.decDeg) ?: return
    // This must match the radius used in drawFoundMark, or the label would not line up with the
    // ring.
    val radius = LabelLayout.markerRadius(target.majorAxisDeg(), LabelLayout.toRadians(view))
    val textStyle = chartLabelStyle(colors)
    Box(modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                    // The placement uses the view's canvas size rather than this layout's
                    // constraints. The measure just above drops any minimum size, so the pill
                    // keeps its content size.
                    val offset = LabelLayout.labelBounds(
                        point.x.toFloat(),
                        point.y.toFloat(),
                        radius,
                        placeable.width.toFloat(),
                        placeable.height.toFloat(),
                        view.widthPx.toFloat(),
                        view.heightPx.toFloat(),
                    )
                    // The reported size is always the pill's own size. Only its placement depends
                    // on offset.
                    layout(placeable.width, placeable.height) {
                        // No offset means the label is not placed at all.
                        if (offset != null) {
                            placeable.place(offset.x.roundToInt(), offset.y.roundToInt())
                        }
                    }
                }
                .mapOverlay()
                .background(colors.markBackdrop)
                .padding(horizontal = 6.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = target.displayName, style = textStyle)
            Spacer(Modifier.width(4.dp))
            HintTooltip("Removes this mark. Esc on the map does too; the next Find replaces it.") {
                // The minimum size gives the close glyph a click target larger than the glyph
                // itself.
                Box(
                    modifier = Modifier
                        .sizeIn(minWidth = 20.dp, minHeight = 20.dp)
                        .clickable { state.clearTarget() },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "\u00d7", style = textStyle)
                }
            }
        }
    }
}

/** The chart label text: the small label style in the palette's label colour. */
@Composable
private fun chartLabelStyle(colors: ChartColors): TextStyle =
    MaterialTheme.typography.labelSmall.copy(color = colors.label)

/** The rounded pill shape of a label laid over the map. */
private fun Modifier.mapOverlay(): Modifier = clip(RoundedCornerShape(4.dp))
