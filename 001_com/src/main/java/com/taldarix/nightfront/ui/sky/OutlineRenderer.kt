/*
 * Strokes each outline from OutlineFinder onto a Skia canvas, sharing one antialiased stroke paint
 * and one dash effect across all outlines and changing only the paint colour per outline.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.graphics.toArgb
import com.taldarix.nightfront.astro.SkyProjection
import com.taldarix.nightfront.ui.theme.AppColors
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.PathEffect

/*
 * Draws each target's outline as a dashed closed path. A target that carries a pattern draws more
 * faintly. Returns the number of outlines left undrawn because of the outline cap.
 */

private val DashIntervals = floatArrayOf(7f, 5f)

fun drawOutlines(canvas: Canvas, projection: SkyProjection, area: SearchArea, colors: AppColors): Int {
    val result = OutlineFinder.findOutlines(projection, area)
    // With nothing to outline, no paint or dash is created, yet the hidden count is still
    // returned.
    if (result.outlines.isEmpty()) return result.hidden

    Paint().use { paint ->
        paint.isAntiAlias = true
        paint.mode = PaintMode.STROKE
        paint.strokeWidth = 1.5f
        // Dash alternates 7 units drawn with 5 units skipped, starting at phase 0.
        PathEffect.makeDash(DashIntervals, 0f).use { dash ->
            paint.pathEffect = dash

            for (bundle in result.outlines) {
                // The theme's outline colour keeps its hue; only its alpha becomes 0.40 or 0.85.
                val alpha = if (bundle.source.hasPattern()) 0.40f else 0.85f
                paint.color = (colors.outline().copy(alpha = alpha)).toArgb()

                PathBuilder().use { path ->
                    val items = bundle.items
                    // Needs at least one point; closePath joins the last point back to this first
                    // one.
                    path.moveTo(items[0].x.toFloat(), items[0].y.toFloat())
                    for (i in 1 until items.size) path.lineTo(items[i].x.toFloat(), items[i].y.toFloat())
                    path.closePath()
                    path.snapshot().use { canvas.drawPath(it, paint) }
                }
            }
        }
    }
    return result.hidden
}
