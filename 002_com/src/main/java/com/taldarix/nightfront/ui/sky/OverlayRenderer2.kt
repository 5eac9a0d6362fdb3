/*
 * Draws a sky overlay onto a Skia canvas and then draws its text labels through Compose. render
 * draws motion tracks first when comparison.styles is present, then lays out targets with
 * CatalogSelector.layout and draws each placed footprint and motion marker. Text is not painted on
 * the canvas; TextLabel entries are collected and returned in a LabelGroup with the omitted count.
 * drawMarkers then takes that group, measures each label, keeps the boxes that SkyLabelSelector
 * allows, and paints a backing rectangle and the text for each, so render must run before
 * drawMarkers.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.skymap.SkyLabelSelector
import com.taldarix.nightfront.ui.typography.labelFontSize as primaryTone
import com.taldarix.nightfront.ui.theme.ChartColors
import kotlin.math.hypot
import kotlin.math.max
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.PathEffect

/**
 * On/off dash lengths in pixels: dashLong (7 on, 5 off) outlines footprints, and dashShort (2 on,
 * 5 off) draws tracks.
 */
private val dashLong = floatArrayOf(7f, 5f)
private val dashShort = floatArrayOf(2f, 5f)

/** Renders the comparison's targets onto the sky canvas: footprint outlines, each motion target's trail
 * with its nightly positions and date ticks, and labels with explicit formatted names. */
internal fun render(
    canvas: Canvas,
    view: SkyView,
    comparison: Comparison,
    colors: ChartColors,
    expanded: Boolean,
): LabelGroup {
    val labels = mutableListOf<TextLabel>()
    val scheduler = comparison.styles
    // Tracks are drawn before outlines and markers, so these paint over them, and track date
    // labels enter the list first.
    if (scheduler != null) drawTracks(canvas, view, comparison, scheduler, colors, labels)

    val result = CatalogSelector.layout(view, comparison)
    // With nothing placed, the track labels are still returned, but the outline, marker and
    // catalog label steps are skipped.
    if (result.placed.isEmpty()) return LabelGroup(result.omitted, labels)

    Paint().use { paint ->
        paint.isAntiAlias = true
        paint.mode = PaintMode.STROKE
        paint.strokeWidth = 1.5f
        // One dashed outline per footprint, fainter when it is room-coded or a filter applies.
        PathEffect.makeDash(dashLong, 0f).use { dash ->
            paint.pathEffect = dash
            for (plane in result.placed) {
                val emphasized = plane.settings.hasRoomCode || plane.usesFilter
                paint.color = colors.primaryColor.copy(alpha = if (emphasized) 0.4f else 0.85f).toArgb()
                PathBuilder().use { path ->
                    val corners = plane.targets
                    // Expects plane.targets to hold at least one corner; an empty list would throw
                    // on corners[0].
                    path.moveTo(corners[0].x.toFloat(), corners[0].y.toFloat())
                    for (i in 1 until corners.size) {
                        path.lineTo(corners[i].x.toFloat(), corners[i].y.toFloat())
                    }
                    // Closing the path joins the last corner back to the first, so every footprint
                    // is a closed polygon.
                    path.closePath()
                    path.snapshot().use { canvas.drawPath(it, paint) }
                }
            }
        }
        // Motion markers at the plotted date's position, with the date-stamped label.
        if (scheduler != null) {
            for (plane in result.placed) {
                if (plane.settings.motion == null) continue
                val center = plane.primary ?: continue
                // The paint is shared with the outline loop, so the dash effect is cleared here;
                // otherwise markers would come out dashed.
                paint.pathEffect = null
                // A filtered plane gets a hollow 4 px ring at 0.6 alpha, and any other plane gets
                // a solid disc.
                paint.mode = if (plane.usesFilter) PaintMode.STROKE else PaintMode.FILL
                paint.strokeWidth = 1.5f
                paint.color = colors.primaryColor.copy(alpha = if (plane.usesFilter) 0.6f else 1.0f).toArgb()
                canvas.drawCircle(center.x.toFloat(), center.y.toFloat(), 4f, paint)
                // The label anchor sits 8 px right of and 14 px below the marker centre.
                labels += TextLabel(
                    text = LabelFormatter.formatLabel(
                        plane.settings.name,
                        scheduler.date,
                        plane.nightVision,
                        plane.redLight,
                    ),
                    x = center.x.toFloat() + 8f,
                    y = center.y.toFloat() + 14f,
                    color = colors.primaryColor,
                )
            }
        }
    }
    labels += CatalogSelector.labelsFor(result.placed, view, colors.labelColor, expanded)
    return LabelGroup(result.omitted, labels)
}

/** Dashed tracks with ticks and date labels; segments longer than a view jump are not drawn. */
private fun drawTracks(
    canvas: Canvas,
    view: SkyView,
    comparison: Comparison,
    scheduler: TargetScheduler,
    colors: ChartColors,
    labels: MutableList<TextLabel>,
) {
    val motions = comparison.items.filter { it.motion != null }
    if (motions.isEmpty()) return
    // Sets the longest segment or tangent allowed to 60% of the larger view side; for a 1080×1920
    // view that is 1152 px.
    val jump = max(view.widthPx, view.heightPx) * 0.6
    Paint().use { paint ->
        paint.isAntiAlias = true
        paint.strokeWidth = 1.6f
        for (target in motions) {
            val samples = scheduler.nightSamplesFor(target)
            // At least two samples are needed to form a segment.
            if (samples.size < 2) continue
            // Projection can yield null, but the list keeps one entry per sample, so points[i]
            // still pairs with samples[i] further down.
            val points = samples.map { view.project(it.ra, it.dec) }
            paint.mode = PaintMode.STROKE
            paint.color = colors.primaryColor.copy(alpha = 0.9f).toArgb()
            PathEffect.makeDash(dashShort, 0f).use { short ->
                paint.pathEffect = short
                for (i in 1 until points.size) {
                    val a = points[i - 1] ?: continue
                    val b = points[i] ?: continue
                    if (hypot(b.x - a.x, b.y - a.y) > jump) continue
                    canvas.drawLine(a.x.toFloat(), a.y.toFloat(), b.x.toFloat(), b.y.toFloat(), paint)
                }
            }
            paint.pathEffect = null
            for (i in points.indices) {
                val point = points[i] ?: continue
                // A 20 px margin beyond the view edges lets ticks just off screen still be drawn.
                if (point.x < -20 || point.y < -20 ||
                    point.x > view.widthPx + 20 || point.y > view.heightPx + 20
                ) continue
                // The tangent is a central difference; at either end, or next to a null neighbour,
                // the point itself stands in, giving a one-sided tangent.
                val prev = points.getOrNull(i - 1) ?: point
                val next = points.getOrNull(i + 1) ?: point
                val tx = next.x - prev.x
                val ty = next.y - prev.y
                val length = hypot(tx, ty)
                // When the tangent length is zero or longer than the jump, no tick is drawn and no
                // date label is added either.
                if (length < 1e-6 || length > jump) continue
                // Rotates the unit tangent by 90° and scales it by 4 to get an 8 px tick; a
                // tangent of (3, 4) with length 5 gives the offset (-3.2, 2.4).
                val nx = (-ty / length).toFloat() * 4f
                val ny = (tx / length).toFloat() * 4f
                canvas.drawLine(
                    point.x.toFloat() - nx, point.y.toFloat() - ny,
                    point.x.toFloat() + nx, point.y.toFloat() + ny,
                    paint,
                )
                if (samples[i].labeled) {
                    labels += TextLabel(
                        text = LabelFormatter.formatDate(samples[i].date),
                        x = point.x.toFloat() + 5f,
                        y = point.y.toFloat() - 4f,
                        color = colors.labelColor,
                    )
                }
            }
        }
    }
}

/** Draws the group's labels on backing boxes, skipping overlapping ones; called from the Compose draw scope. */
internal fun DrawScope.drawMarkers(
    group: LabelGroup,
    colors: ChartColors,
    measurer: TextMeasurer,
) {
    if (group.labels.isEmpty()) return
    // Only the first 360 labels are measured or drawn.
    val prepared = group.labels.take(360)
    val layouts = prepared.map { label ->
        measurer.measure(
            label.text,
            TextStyle(color = label.color, fontSize = primaryTone),
        )
    }
    val boxes = prepared.mapIndexed { i, label ->
        val w = layouts[i].size.width.toFloat()
        val h = layouts[i].size.height.toFloat()
        // Clamps the box to lie 2 px inside the canvas; max pins it at 2 when the label is wider
        // than the canvas. For a width of 400 and w of 100, x stays in [2, 298].
        val x = label.x.coerceIn(2f, max(2f, size.width - w - 2f))
        // The box top is label.y minus the text height, so the text sits above its anchor y.
        val y = (label.y - h).coerceIn(2f, max(2f, size.height - h - 2f))
        SkyLabelSelector.Box(x, y, x + w, y + h)
    }
    // The returned indices refer to boxes, which match layouts and prepared by position.
    for (i in SkyLabelSelector.selectNonOverlapping(boxes)) {
        val box = boxes[i]
        // The backing rectangle is drawn first so the text lands on top of it.
        drawRect(
            colors.accentColor,
            topLeft = Offset(box.left, box.top),
            size = Size(box.right - box.left, box.bottom - box.top),
        )
        drawText(layouts[i], topLeft = Offset(box.left, box.top))
    }
}
