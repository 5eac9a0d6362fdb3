package com.taldarix.nightfront.ui.components

import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Builds a smoothed path: each sample is used as a quadratic control point
// and the curve runs through the midpoints between samples, ending on the last one.
fun drawSmoothPath(path: Path, points: List<Offset>) {
    // An empty list adds nothing. A single point only moves the pen, so no segment is drawn.
    if (points.isEmpty()) return
    path.moveTo(points[0].x, points[0].y)
    for (i in 0 until points.size - 1) {
        val p1 = points[i]
        val p2 = points[i + 1]
        // The final segment ends on the last sample so the curve reaches it. Earlier segments stop
        // at midpoints: samples (0,0) and (10,20) end at (5,10).
        if (i == points.size - 2) {
            path.quadraticBezierTo(p1.x, p1.y, p2.x, p2.y)
        } else {
            val midX = (p1.x + p2.x) / 2f
            val midY = (p1.y + p2.y) / 2f
            path.quadraticBezierTo(p1.x, p1.y, midX, midY)
        }
    }
}

// Text style shared by the plot captions.
@Composable
fun plotCaptionStyle(): TextStyle =
    TextStyle(
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = chartLabelFontSize,
        fontWeight = FontWeight.Medium,
    )

// The backing colour drawn behind the plot captions.
@Composable
fun plotCaptionBacking(): Color = CardDefaults.cardColors().containerColor

fun DrawScope.drawPlotCaption(
    measurer: TextMeasurer,
    text: String,
    style: TextStyle,
    background: Color,
) {
    val laid = measurer.measure(text = text, style = style)
    val pad = 4.dp.toPx()
    // Padding is added on both sides horizontally only. 100px of text with 8px padding gives a
    // 116px box, as tall as the text.
    val w = laid.size.width + 2 * pad
    val h = laid.size.height.toFloat()
    // flush to the right edge of the plot area
    val left = size.width - w
    // The backing is drawn before the text so the text sits on top.
    drawRoundRect(
        color = background.copy(alpha = 0.82f),
        topLeft = Offset(left, 0f),
        size = Size(w, h),
        cornerRadius = CornerRadius(3.dp.toPx()),
    )
    drawText(laid, topLeft = Offset(left + pad, 0f))
}

/**
 * Continues this path through [points] with the same smoothing as [drawSmoothPath], joining the
 * first point with a straight line from wherever the path stands, so a fill can start on the
 * baseline.
 */
fun Path.curveThrough(points: List<Offset>) {
    if (points.isEmpty()) return
    lineTo(points[0].x, points[0].y)
    for (i in 0 until points.size - 1) {
        val p1 = points[i]
        val p2 = points[i + 1]
        if (i == points.size - 2) {
            quadraticBezierTo(p1.x, p1.y, p2.x, p2.y)
        } else {
            quadraticBezierTo(p1.x, p1.y, (p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f)
        }
    }
}
