/*
 * Shows an animated chart mark with the app title and tagline, then calls onFinished when the
 * sequence ends. SplashScreen owns four Animatable values, and a single LaunchedEffect drives them
 * in a fixed order: the axes fade in, the curve draws along its length, then the star springs up
 * while the spikes fade, and after a pause the callback fires. Every frame reads the current
 * values and hands them to FrontierLineMark. It redraws the whole mark from them on a 200-unit
 * grid, which p scales to pixels.
 */
package com.taldarix.nightfront.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldarix.nightfront.theme.ThemePreference
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    val bg = Palette.forMode(ThemePreference.mode)

    // remember keeps each Animatable across recompositions, so a redraw caused by a changing value
    // does not reset the animation; spikeAlpha starts at 1 because it only fades out.
    val axisAlpha = remember { Animatable(0f) }
    val curveProgress = remember { Animatable(0f) }
    val beaconScale = remember { Animatable(0f) }
    val spikeAlpha = remember { Animatable(1f) }

    // Keyed on Unit, the effect starts once when the screen enters composition, and each animateTo
    // suspends until it ends, so the steps run strictly one after another.
    LaunchedEffect(Unit) {
        axisAlpha.animateTo(1f, tween(200))
        curveProgress.animateTo(1f, tween(1400, easing = FastOutSlowInEasing))
        // Wait for both the star and the spike animations before the final pause
        coroutineScope {
            launch { beaconScale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 50f)) }
            launch { delay(250); spikeAlpha.animateTo(0f, tween(900)) }
        }
        delay(600)
        // If the screen leaves composition before this point, the effect is cancelled and
        // onFinished is not called.
        onFinished()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(bg.background),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Reading .value here makes this composable re-run on every animation frame, which
            // redraws the mark.
            FrontierLineMark(
                palette = bg,
                axisAlpha = axisAlpha.value,
                curveProgress = curveProgress.value,
                starScale = beaconScale.value,
                spikeAlpha = spikeAlpha.value,
                modifier = Modifier.size(120.dp)
            )
            Spacer(Modifier.height(28.dp))
            Text(
                text = "NightFront",
                color = bg.ink,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Non-Dominate the Night",
                color = bg.muted,
                fontSize = 14.sp
            )
        }
    }
}

@Composable
private fun FrontierLineMark(
    palette: Palette,
    axisAlpha: Float,
    curveProgress: Float,
    starScale: Float,
    spikeAlpha: Float,
    modifier: Modifier
) {
    Canvas(modifier = modifier) {
        // Drawing coordinates are on a 200x200 grid scaled to the canvas
        val u = size.minDimension / 200f

        // Screen y grows downward, so the two lines form a vertical axis at x = 30 and a bottom
        // axis at y = 170, meeting at the lower left.
        if (axisAlpha > 0f) {
            val axisColor = palette.axis.copy(alpha = axisAlpha)
            drawLine(axisColor, p(u, 30f, 30f), p(u, 30f, 170f), strokeWidth = 1.5f * u)
            drawLine(axisColor, p(u, 30f, 170f), p(u, 170f, 170f), strokeWidth = 1.5f * u)
        }

        // Two joined cubic curves rise from (30, 150) near the bottom axis to (168, 38) near the
        // top right.
        val path = Path().apply {
            val start = p(u, 30f, 150f)
            moveTo(start.x, start.y)
            val controlA = p(u, 60f, 145f)
            val controlB = p(u, 90f, 110f)
            val endA = p(u, 115f, 80f)
            cubicTo(controlA.x, controlA.y, controlB.x, controlB.y, endA.x, endA.y)
            val controlC = p(u, 130f, 62f)
            val controlD = p(u, 145f, 50f)
            val endB = p(u, 168f, 38f)
            cubicTo(controlC.x, controlC.y, controlD.x, controlD.y, endB.x, endB.y)
        }

        val measure = PathMeasure().apply { setPath(path, false) }
        val segment = Path()
        // Only the first fraction of the path length is copied; for example, progress 0.5 copies
        // half of the total length. The clamp keeps the requested length between zero and the full
        // path.
        measure.getSegment(0f, measure.length * curveProgress.coerceIn(0f, 1f), segment, true)
        drawPath(
            segment,
            brush = Brush.linearGradient(
                listOf(palette.lineA, palette.lineB),
                start = p(u, 0f, 200f),
                end = p(u, 200f, 0f)
            ),
            style = Stroke(width = 6f * u, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )

        // Each dot fades in once the curve passes its threshold
        for ((dot, threshold) in listOf(
            Triple(50f, 142f, 4f) to 0.42f,
            Triple(80f, 118f, 4f) to 0.62f
        )) {
            val (x, y, r) = dot
            // For a threshold of 0.42 and progress 0.49, alpha is 0.07 / 0.14 = 0.5; the dot
            // becomes fully opaque at progress 0.56.
            val alpha = ((curveProgress - threshold) / 0.14f).coerceIn(0f, 1f)
            if (alpha > 0f) {
                drawCircle(palette.dot.copy(alpha = alpha), r * u, p(u, x, y))
            }
        }

        val spikeTip = p(u, 132f, 58f)
        if (starScale > 0f && spikeAlpha > 0f) {
            val spikeColor = palette.spike.copy(alpha = spikeAlpha)
            // The spring has damping ratio 0.5, so starScale overshoots past 1 and the spikes and
            // star briefly grow larger than their resting size.
            val len = 22f * u * starScale
            val w = 1.4f * u
            drawLine(
                spikeColor,
                Offset(spikeTip.x, spikeTip.y - len),
                Offset(spikeTip.x, spikeTip.y + len),
                strokeWidth = w
            )
            drawLine(
                spikeColor,
                Offset(spikeTip.x - len, spikeTip.y),
                Offset(spikeTip.x + len, spikeTip.y),
                strokeWidth = w
            )
        }

        // The star is drawn after the spikes so it covers their crossing, and it stays visible
        // after spikeAlpha reaches 0.
        if (starScale > 0f) {
            drawCircle(palette.star, 9f * u * starScale, spikeTip)
        }
    }
}

/**
 * Maps a point on the 200-unit grid to canvas pixels by scaling both coordinates by u.
 */
private fun p(u: Float, x: Float, y: Float) = Offset(x * u, y * u)
