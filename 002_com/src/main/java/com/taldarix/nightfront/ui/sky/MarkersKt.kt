/*
 * Draws each comparison mark onto a Skia canvas with one Paint that is reset for every mark. A
 * mark is skipped if it doesn't project or lies more than 20 px outside the view. A mark inside
 * the field gets a translucent fill, every drawn mark gets an opaque 7 px outline, and the primary
 * one gets an 11 px ring in the emphasis colour.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.graphics.toArgb
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.theme.ChartColors
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode

/** The comparison stars of [markers]: filled when in the frame, ringed again when [primaryName] names one. */
internal fun drawMarkers(
    canvas: Canvas,
    view: SkyView,
    markers: ComparisonProposal,
    primaryName: String?,
    palette: ChartColors,
) {
    Paint().use { paint ->
        paint.isAntiAlias = true
        for (target in markers.marks) {
            val point = view.project(target.raDeg, target.decDeg) ?: continue
            // The 20 px margin lets the 11 px ring of a mark just off the edge still show; for
            // example, x = -15 is drawn but x = -25 is skipped.
            if (point.x < -20 || point.y < -20 || point.x > view.widthPx + 20 ||
                point.y > view.heightPx + 20
            ) {
                continue
            }
            paint.color = palette.marker.toArgb()
            paint.mode = if (target.inField) PaintMode.FILL else PaintMode.STROKE
            // The stroke width is reset for each mark because a previous primary mark's ring
            // leaves it at 2.
            paint.strokeWidth = 1.6f
            if (target.inField) {
                // Translucent fill for a target inside the field.
                paint.color = palette.marker.copy(alpha = 0.55f).toArgb()
            }
            canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), 7f, paint)
            // The opaque outline goes over the translucent fill, so a mark inside the field keeps
            // a solid edge.
            paint.mode = PaintMode.STROKE
            paint.color = palette.marker.toArgb()
            canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), 7f, paint)
            // The ring reuses the stroke mode set for the outline just above.
            if (target.designation == primaryName) {
                // Emphasis ring around the primary target.
                paint.color = palette.markerEmphasis.toArgb()
                paint.strokeWidth = 2f
                canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), 11f, paint)
            }
        }
    }
}
