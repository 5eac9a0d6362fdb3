/*
 * Draws a comet frame's overlay onto a Skia canvas in the SkyView's pixel space. The head is
 * projected first, and if projection returns null nothing is drawn. One anti-aliased paint in the
 * overlay colour is reused for the dashed head-to-pointing link, the three-line tail arrow and the
 * filled head dot, so each step sets its own mode, stroke width or path effect. The dot is drawn
 * last, so it sits on top of the lines.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.graphics.toArgb
import com.taldarix.nightfront.astro.RaDec
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.theme.ChartColors
import kotlin.math.hypot
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PathEffect

/**
 * Dash pattern in canvas units: 3 drawn, then 4 skipped.
 */
private val DASH_PATTERN = floatArrayOf(3f, 4f)

/**
 * Draws the dashed link from the head to the pointing centre (when they are more than 2 apart),
 * the tail arrow, and the head's dot.
 */
internal fun drawLinks(
    canvas: Canvas,
    view: SkyView,
    frame: CometFrame,
    pointing: RaDec,
    colors: ChartColors,
) {
    // Without a projected head, neither the link, the arrow nor the dot is drawn.
    val head = view.project(frame.head.raDeg, frame.head.decDeg) ?: return
    Paint().use { paint ->
        paint.isAntiAlias = true
        paint.color = colors.overlay.toArgb()

        // The link is skipped when the pointing centre doesn't project or lies within 2 of the
        // head. For example, a head at (100, 100) and a centre at (101, 101) are about 1.41 apart,
        // so no line is drawn.
        view.project(pointing.ra, pointing.dec)
            ?.takeIf { hypot(it.x - head.x, it.y - head.y) > 2.0 }
            ?.let { center ->
                paint.mode = PaintMode.STROKE
                paint.strokeWidth = 1.2f
                val pathEffect = PathEffect.makeDash(DASH_PATTERN, 0f)
                pathEffect.use {
                    paint.pathEffect = it
                    canvas.drawLine(
                        head.x.toFloat(),
                        head.y.toFloat(),
                        center.x.toFloat(),
                        center.y.toFloat(),
                        paint,
                    )
                }
                // The paint is shared, so the effect is cleared here to keep the arrow lines
                // solid; the effect itself was already closed by use.
                paint.pathEffect = null
            }

        // The arrow is a shaft from start to tip plus two barbs from the tip to left and right.
        // Mode and width are set here again because the link branch may not have run.
        TailArrowBuilder.buildArrow(view, frame)?.let { arrow ->
            paint.mode = PaintMode.STROKE
            paint.strokeWidth = 2.0f
            canvas.drawLine(
                arrow.start.x.toFloat(),
                arrow.start.y.toFloat(),
                arrow.tip.x.toFloat(),
                arrow.tip.y.toFloat(),
                paint,
            )
            canvas.drawLine(
                arrow.tip.x.toFloat(),
                arrow.tip.y.toFloat(),
                arrow.left.x.toFloat(),
                arrow.left.y.toFloat(),
                paint,
            )
            canvas.drawLine(
                arrow.tip.x.toFloat(),
                arrow.tip.y.toFloat(),
                arrow.right.x.toFloat(),
                arrow.right.y.toFloat(),
                paint,
            )
        }

        // Switching to FILL is required because the earlier branches may have left the paint in
        // STROKE.
        paint.mode = PaintMode.FILL
        canvas.drawCircle(head.x.toFloat(), head.y.toFloat(), 4f, paint)
    }
}
