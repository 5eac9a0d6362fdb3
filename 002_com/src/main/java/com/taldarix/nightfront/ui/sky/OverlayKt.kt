package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.graphics.toArgb
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.skymap.FrameGeometry
import com.taldarix.nightfront.theme.ChartColors
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathBuilder

internal fun drawOverlay(
    canvas: Canvas,
    view: SkyView,
    model: Frame,
    palette: ChartColors,
) {
    // Nothing is drawn unless both an anchor and a position exist.
    val anchor = model.anchor ?: return
    val position = model.position ?: return
    Paint().use { paint ->
        paint.isAntiAlias = true
        // Every panel's outline; panels that don't project onto the view
        // are skipped.
        for (config in anchor.matches) {
            val corners = FrameGeometry.projectCorners(view, config) ?: continue
            // A null highlightPanelId highlights no panel; NINA numbers the panels from 1 (rank 0).
            val highlighted =
                position.highlightPanelId != null &&
                    config.rank + 1 == position.highlightPanelId
            val tint = if (highlighted) palette.frameHighlight else palette.frame
            PathBuilder().use { outline ->
                outline.moveTo(corners[0].x.toFloat(), corners[0].y.toFloat())
                for (index in 1 until corners.size) {
                    outline.lineTo(corners[index].x.toFloat(), corners[index].y.toFloat())
                }
                outline.closePath()
                // Fill first, then stroke the same path with the opaque tint, so the edge sits on
                // top of the faint fill (alpha 0.16 highlighted, 0.07 otherwise).
                paint.mode = PaintMode.FILL
                paint.color =
                    tint
                        .copy(alpha = if (highlighted) 0.16f else 0.07f)
                        .toArgb()
                outline.snapshot().use { canvas.drawPath(it, paint) }
                paint.mode = PaintMode.STROKE
                paint.strokeWidth = if (highlighted) 2.5f else 2f
                paint.color = tint.toArgb()
                outline.snapshot().use { canvas.drawPath(it, paint) }
            }
        }
        // Links are drawn after the panels so the panel fills do not cover them.
        model.plan?.let { plan ->
            drawLinks(canvas, view, plan, position.toRaDec(), palette)
        }
        // Center dot of the current position; unless the model is active,
        // also a leader line to the anchor's point for it and a dot there.
        paint.color = palette.frame.toArgb()
        // If the center does not project, the center dot, the leader line and the end dot are all
        // skipped.
        val center = view.project(position.raDeg, position.decDeg) ?: return
        paint.mode = PaintMode.STROKE
        paint.strokeWidth = 1.6f
        canvas.drawCircle(center.x.toFloat(), center.y.toFloat(), 6f, paint)
        if (model.isActive) return
        val pointed = FrameGeometry.rotateHandle(view, anchor, position.toRaDec()) ?: return
        val dx = pointed.x - center.x
        val dy = pointed.y - center.y
        val distance = Math.hypot(dx.toDouble(), dy.toDouble())
        // The leader line stops 30 px short of the center and is left out
        // when the point is closer than that.
        if (distance > 30) {
            // At distance 100, t = 0.7: the line starts 70 px out from the center and ends at the
            // point, so it is always 30 px long.
            val t = (distance - 30) / distance
            canvas.drawLine(
                (center.x + dx * t).toFloat(),
                (center.y + dy * t).toFloat(),
                pointed.x.toFloat(),
                pointed.y.toFloat(),
                paint,
            )
        }
        // Only the final dot is filled. Its colour is still palette.frame.
        paint.mode = PaintMode.FILL
        canvas.drawCircle(pointed.x.toFloat(), pointed.y.toFloat(), 7f, paint)
    }
}
