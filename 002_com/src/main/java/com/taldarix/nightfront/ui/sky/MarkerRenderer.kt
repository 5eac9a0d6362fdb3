package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.skymap.FrameGeometry
import com.taldarix.nightfront.skymap.ObservingPlan
import com.taldarix.nightfront.skymap.SkyLabelSelector
import com.taldarix.nightfront.theme.ChartColors
import com.taldarix.nightfront.ui.typography.labelFontSize
import kotlin.math.min
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathBuilder

/*
 * Skia drawing of plan markers: each entry's frame outlines are stroked (or a ring for an
 * entry without frames), and the labels are then drawn where the label selector allows.
 */

/**
 * Strokes the outlines of every plan entry and collects a label anchor for each entry that
 * was drawn.
 */
internal fun buildPlacements(
    canvas: Canvas,
    mapView: SkyView,
    plan: ObservingPlan,
    selectedObject: CatalogObject?,
    palette: ChartColors,
): LabelBatch {
    val labels = mutableListOf<FrameLabel>()
    // This is kept equal to labels.size.
    var labelCount = 0
    Paint().use { ink ->
        ink.isAntiAlias = true
        ink.mode = PaintMode.STROKE
        for (point in plan.entries) {
            // Entries are matched to the selection by identity, not equality.
            val selected = point.catalogObject === selectedObject
            val color = if (selected) palette.selectedMarker else palette.marker
            ink.color = color.toArgb()
            ink.strokeWidth = if (selected) 2.4f else 1.5f
            var drawn = false
            // The anchors start at +infinity so the first drawn corner always replaces them.
            var anchorX = Float.POSITIVE_INFINITY
            var anchorY = Float.POSITIVE_INFINITY
            for (rect in point.notes) {
                val screen = FrameGeometry.projectCorners(mapView, rect) ?: continue
                // Skip outlines lying wholly off one side of the view.
                val offscreen = screen.all { it.x < 0.0 } || screen.all { it.y < 0.0 } ||
                    screen.all { it.x > mapView.widthPx } || screen.all { it.y > mapView.heightPx }
                if (offscreen) continue
                PathBuilder().use { path ->
                    path.moveTo(screen[0].x.toFloat(), screen[0].y.toFloat())
                    for (i in 1 until screen.size) path.lineTo(screen[i].x.toFloat(), screen[i].y.toFloat())
                    path.closePath()
                    path.snapshot().use { canvas.drawPath(it, ink) }
                }
                drawn = true
                // Anchor for the label: the top-left corner of the outline's bounds.
                for (p in screen) {
                    anchorX = min(anchorX, p.x.toFloat())
                    anchorY = min(anchorY, p.y.toFloat())
                }
            }
            // The ring is drawn only for entries with no frames. An entry whose frames are all off
            // screen gets neither a ring nor a label.
            if (point.notes.isEmpty()) {
                // An entry without frames: a small ring at its position.
                val screen = mapView.project(point.catalogObject.raDeg, point.catalogObject.decDeg)
                if (screen != null && screen.x in 0.0..mapView.widthPx && screen.y in 0.0..mapView.heightPx) {
                    val x = screen.x.toFloat()
                    val y = screen.y.toFloat()
                    val size = 7f
                    canvas.drawCircle(x, y, size, ink)
                    drawn = true
                    // The anchor is the top-left of the ring's bounding square, which has a 7 px
                    // radius.
                    anchorX = x - size
                    anchorY = y - size
                }
            }
            if (drawn) {
                labelCount++
                labels.add(FrameLabel(point.index, anchorX, anchorY, color, selected))
            }
        }
    }
    return LabelBatch(labels, labelCount)
}

/** Draws up to 360 labels on their backgrounds, keeping those the label selector picks. */
internal fun drawPlacements(
    drawScope: DrawScope,
    placements: LabelBatch,
    palette: ChartColors,
    textMeasurer: TextMeasurer,
) = with(drawScope) {
    // Selected labels first, then by index.
    val labels = placements.labels.sortedWith(compareByDescending<FrameLabel> { it.selected }.thenBy { it.index }).take(360)
    if (labels.isEmpty()) return@with
    val laidOut = labels.map { label ->
        textMeasurer.measure(
            FrameLabelBuilder.labelText(label.index),
            TextStyle(color = label.color, fontSize = labelFontSize),
        )
    }
    val bounds = labels.mapIndexed { index, label ->
        val textSize = laidOut[index].size
        val width = textSize.width.toFloat()
        val height = textSize.height.toFloat()
        // The coerceAtLeast keeps the upper bound at or above the lower one, because coerceIn
        // throws otherwise. With a 50 px view and 60 px text, the bound -12 becomes 2.
        val x = label.x.coerceIn(2f, (size.width - width - 2f).coerceAtLeast(2f))
        // The label sits above its anchor, its height plus 1 px higher.
        val y = (label.y - height - 1f).coerceIn(2f, (size.height - height - 2f).coerceAtLeast(2f))
        SkyLabelSelector.Box(x, y, x + width, y + height)
    }
    // The returned indices point into bounds, which shares its order with laidOut.
    for (selected in SkyLabelSelector.selectNonOverlapping(bounds)) {
        val box = bounds[selected]
        drawRect(
            palette.labelBackground,
            topLeft = Offset(box.left, box.top),
            size = Size(box.right - box.left, box.bottom - box.top),
        )
        drawText(laidOut[selected], topLeft = Offset(box.left, box.top))
    }
}
