package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import com.taldarix.nightfront.astro.ScreenPoint
import com.taldarix.nightfront.astro.RaDec as SkyCoord
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.skymap.CatalogMatcher
import com.taldarix.nightfront.skymap.PointerMode as DragMode
import com.taldarix.nightfront.skymap.ImagePositioner
import com.taldarix.nightfront.ui.typography.labelFontSize as primaryTone
import com.taldarix.nightfront.ui.theme.ChartColors
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeCap
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.PathEffect
import kotlin.collections.firstOrNull
import kotlin.math.sign
import kotlin.ranges.coerceIn

/**
 * Decides what a press at ([x], [y]) starts. With the MOVE tool, a corner grab
 * handle yields [FrameAction.MosaicAction] and a point inside the image outline
 * yields [FrameAction.SingleAction]; everything else is [FrameAction.PanAction].
 */
internal fun hitTest(editor: PlacementEditor, view: SkyView, x: Double, y: Double): FrameAction {
    if (editor.placement.tool != DragMode.MOVE) return FrameAction.PanAction
    // Without a WCS there is nothing to grab, so the press pans.
    val wcs = editor.placement.wcs ?: return FrameAction.PanAction
    // Twice the 5 px radius the handles are drawn with.
    val handleRadiusPx = 10.0
    val corners = ImagePositioner.cornerPixels(view, wcs)
    // Corners are tested before the outline, so a press near both starts a mosaic action.
    if (ImagePositioner.nearestIndex(corners, x, y, handleRadiusPx) != null) {
        return FrameAction.MosaicAction(editor.placement.pose, ScreenPoint(x, y))
    }
    if (CatalogMatcher.containsPoint(view, wcs, x, y)) {
        return FrameAction.SingleAction(ScreenPoint(x, y))
    }
    return FrameAction.PanAction
}

/**
 * Draws the frame outlines, the catalog pin targets, the placement outline with
 * its corner handles and pin links, and the pending image point for the current
 * [editor] state.
 *
 * @return whether any pin targets were drawn.
 */
internal fun drawOverlay(
    canvas: Canvas,
    view: SkyView,
    editor: PlacementEditor,
    colors: ChartColors,
): Boolean {
    val placement = editor.placement
    val wcs = placement.wcs
    var pinsDrawn = false

    // One paint is reused for every stroke of this pass.
    Paint().use { paint ->
        paint.isAntiAlias = true
        paint.mode = PaintMode.STROKE

        // Frame outlines, drawn first as dashed polygons.
        val frames = editor.frame?.frames
        if (!frames.isNullOrEmpty()) {
            paint.color = colors.frameLineColor.toArgb()
            paint.strokeWidth = 1.5f
            PathEffect.makeDash(floatArrayOf(7f, 5f), 0f).use { dash ->
                paint.pathEffect = dash
                for (frame in frames) drawPolygon(canvas, view, frame, paint)
                // Cleared before the dash effect is closed, since the paint goes on to draw the
                // later layers.
                paint.pathEffect = null
            }
        }

        // Catalog pin targets, shown only while the PIN tool is active on an
        // editable placement; hidden or off-screen targets are skipped.
        val pinTarget = editor.pinTarget
        if (placement.tool == DragMode.PIN && editor.isEditable && pinTarget != null &&
            pinTarget.size > 0
        ) {
            // Filled as interleaved x,y pairs: target i sits at 2*i and 2*i + 1.
            val projected = FloatArray(2 * pinTarget.size)
            val visible = BooleanArray(pinTarget.size)
            view.projectBatch(pinTarget.coords, projected, visible)
            val points = ScratchBuffers.PointList()
            val w = view.widthPx.toFloat()
            val h = view.heightPx.toFloat()
            for (i in 0 until pinTarget.size) {
                if (!visible[i]) continue
                val px = projected[2 * i]
                val py = projected[2 * i + 1]
                // Points exactly on the view's edge are kept; only those strictly outside are
                // dropped.
                if (px < 0 || py < 0 || px > w || py > h) continue
                points.addPoint(px, py)
            }
            val count = points.size
            if (count > 0) {
                // Pin targets are drawn dimmed to 60% alpha.
                paint.color = colors.pinColor.copy(alpha = 0.6f).toArgb()
                paint.strokeWidth = 2.5f
                paint.strokeCap = PaintStrokeCap.ROUND
                canvas.drawPoints(points.toArray(), paint)
                // Restore butt caps so the later strokes in this pass are unaffected.
                paint.strokeCap = PaintStrokeCap.BUTT
                pinsDrawn = true
            }
        }

        if (wcs != null) {
            paint.color = colors.markerColor.toArgb()
            paint.strokeWidth = 1.5f

            // Outline polyline from the catalog matcher
            strokePolyline(canvas, CatalogMatcher.outlinePoints(view, wcs), paint)

            // Corner grab handles
            if (placement.tool == DragMode.MOVE) {
                paint.mode = PaintMode.FILL
                for (corner in ImagePositioner.cornerPixels(view, wcs)) {
                    if (corner != null) {
                        canvas.drawCircle(corner.x.toFloat(), corner.y.toFloat(), 5f, paint)
                    }
                }
                // Back to stroke for the outline rings drawn after the handles.
                paint.mode = PaintMode.STROKE
            }

            for (star in placement.pins) {
                val tc = wcs.pixelToSky(star.imageX, star.imageY)
                // A pin whose image position has no sky coordinate gets neither the image ring nor
                // the link line.
                val target = tc?.let { view.project(it.raDeg, it.decDeg) }
                val detected = view.project(star.raDeg, star.decDeg)

                // Line from the pin's image position to its catalog position.
                if (target != null && detected != null) {
                    // Colour and width are set for every pin because each branch below leaves its
                    // own on the shared paint.
                    paint.color = colors.markerColor.copy(alpha = 0.6f).toArgb()
                    paint.strokeWidth = 1f
                    canvas.drawLine(
                        target.x.toFloat(),
                        target.y.toFloat(),
                        detected.x.toFloat(),
                        detected.y.toFloat(),
                        paint,
                    )
                }
                // Ring at the pin's image position.
                if (target != null) {
                    paint.color = colors.targetColor.toArgb()
                    paint.strokeWidth = 1.6f
                    canvas.drawCircle(target.x.toFloat(), target.y.toFloat(), 7f, paint)
                }
                // Small ring at the pin's catalog position.
                if (detected != null) {
                    paint.color = colors.pinColor.toArgb()
                    paint.strokeWidth = 2f
                    canvas.drawCircle(
                        detected.x.toFloat(),
                        detected.y.toFloat(),
                        3.5f,
                        paint,
                    )
                }
            }

            // Pending image point, marked by a dashed ring.
            val pending = placement.pendingImagePoint
            val pendingSky = pending?.let { wcs.pixelToSky(it.first, it.second) }
            val pendingScreen = pendingSky?.let { view.project(it.raDeg, it.decDeg) }
            if (pendingScreen != null) {
                paint.color = colors.targetColor.toArgb()
                paint.strokeWidth = 1.6f
                PathEffect.makeDash(floatArrayOf(3f, 3f), 0f).use { pendingDash ->
                    paint.pathEffect = pendingDash
                    canvas.drawCircle(
                        pendingScreen.x.toFloat(),
                        pendingScreen.y.toFloat(),
                        9f,
                        paint,
                    )
                    // Cleared while the dash effect is still open, so the paint never holds a
                    // closed effect.
                    paint.pathEffect = null
                }
            }
        }
    }
    return pinsDrawn
}

/**
 * Draws the 1-based number of each pin up and to the right of its image
 * position, on a filled backdrop.
 */
internal fun drawLabels(
    drawScope: DrawScope,
    view: SkyView,
    editor: PlacementEditor,
    colors: ChartColors,
    textMeasurer: TextMeasurer,
) {
    val wcs = editor.placement.wcs ?: return
    val labelStyle = TextStyle(color = colors.labelBase, fontSize = primaryTone)
    for ((i, pin) in editor.placement.pins.withIndex()) {
        // Skipping a pin does not shift the numbering, since the number comes from its index in
        // the full list.
        val tc = wcs.pixelToSky(pin.imageX, pin.imageY) ?: continue
        val point = view.project(tc.raDeg, tc.decDeg) ?: continue
        val text = (i + 1).toString()
        val measured = textMeasurer.measure(text, labelStyle)
        val labelWidth = measured.size.width
        val labelHeight = measured.size.height
        // Nudge up/right of the marker center.
        val left = point.x.toFloat() + 9f
        // The backdrop's bottom-left corner sits 9 px right of and above the marker; a marker at
        // (100, 200) with a 20 px tall label gives top-left (109, 171).
        val top = point.y.toFloat() - 9f - labelHeight
        val topLeft = Offset(left, top)
        // Backdrop behind the number.
        drawScope.drawRect(
            colors.labelColor,
            topLeft = topLeft,
            size = Size(labelWidth.toFloat(), labelHeight.toFloat()),
        )
        // Drawn after the backdrop so the number sits on top.
        drawScope.drawText(measured, topLeft = topLeft)
    }
}

/** Strokes [points] as a polyline; a null point lifts the pen. */
private fun strokePolyline(canvas: Canvas, points: List<ScreenPoint?>, paint: Paint) {
    PathBuilder().use { path ->
        var penDown = false
        for (point in points) {
            // A point that did not project breaks the line instead of joining its neighbours
            // across the gap.
            if (point == null) {
                penDown = false
                continue
            }
            if (penDown) {
                path.lineTo(point.x.toFloat(), point.y.toFloat())
            } else {
                path.moveTo(point.x.toFloat(), point.y.toFloat())
            }
            penDown = true
        }
        path.snapshot().use { canvas.drawPath(it, paint) }
    }
}

/** Strokes the closed polygon through [corners], sampling each edge along its great circle. */
private fun drawPolygon(canvas: Canvas, view: SkyView, corners: List<SkyCoord>, paint: Paint) {
    val samples = ArrayList<ScreenPoint?>()
    val segments = 8
    for (i in corners.indices) {
        val a = corners[i]
        // The last corner wraps to the first, closing the polygon.
        val b = corners[(i + 1) % corners.size]
        for (s in 0 until segments) {
            // t runs 0, 0.125 … 0.875, so b is not sampled on this edge; it is the first sample of
            // the next one.
            val c = interpolate(a, b, s.toDouble() / segments)
            samples.add(view.project(c.ra, c.dec))
        }
    }
    // Repeat the first sample to close the outline.
    samples.add(samples.firstOrNull())
    strokePolyline(canvas, samples, paint)
}

/** Spherical-linear interpolation between two sky positions. */
private fun interpolate(
    a: SkyCoord,
    b: SkyCoord,
    t: Double,
): SkyCoord {
    val va = toVector(a)
    val vb = toVector(b)
    // Rounding can push the dot product just past ±1, where acos would return NaN.
    val dot = (va[0] * vb[0] + va[1] * vb[1] + va[2] * vb[2]).coerceIn(-1.0, 1.0)
    val angle = kotlin.math.acos(dot)
    // For coincident points sin(angle) is zero and the weights below would divide by it, so the
    // start point is returned.
    if (angle < 1e-12) return a
    val sin = kotlin.math.sin(angle)
    val wa = kotlin.math.sin((1 - t) * angle) / sin
    val wb = kotlin.math.sin(t * angle) / sin
    val x = wa * va[0] + wb * vb[0]
    val y = wa * va[1] + wb * vb[1]
    val z = wa * va[2] + wb * vb[2]
    val norm = kotlin.math.sqrt(x * x + y * y + z * z)
    val dec = Math.toDegrees(kotlin.math.atan2(z / norm, kotlin.math.hypot(x / norm, y / norm)))
    var ra = Math.toDegrees(kotlin.math.atan2(y, x)) % 360.0
    // The remainder keeps the sign of atan2's result, so a negative RA is shifted into [0, 360);
    // for example -90 % 360 is -90, stored as 270.
    if (ra != 0.0 && ra.sign != 360.0.sign) ra += 360.0
    return SkyCoord(ra, dec)
}

private fun toVector(c: SkyCoord): DoubleArray {
    val ra = Math.toRadians(c.ra)
    val dec = Math.toRadians(c.dec)
    return doubleArrayOf(kotlin.math.cos(dec) * kotlin.math.cos(ra), kotlin.math.cos(dec) * kotlin.math.sin(ra), kotlin.math.sin(dec))
}
