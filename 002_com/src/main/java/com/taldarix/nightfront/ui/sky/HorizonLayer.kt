package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.graphics.toArgb
import co.touchlab.kermit.Logger
import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.theme.ChartColors
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeCap
import org.jetbrains.skia.PaintStrokeJoin
import org.jetbrains.skia.Rect

/**
 * The Horizon layer: drawn through [HorizonShader] when it can be, else as a
 * filled [HorizonPathBuilder] polygon, and in both cases outlined with a
 * stroke. Each failure mode is logged once.
 *
 * The clip geometry and the fill path are cached together; they depend only
 * on the view, moment, elevation table and location.
 */
internal object HorizonLayer {

    /**
     * Each flag is set before its warning is written, so each warning appears at most once.
     */
    @Volatile
    private var loggedFailure = false
    @Volatile
    private var loggedFallback = false

    /**
     * Because epochSec is part of the key, the clip is rebuilt whenever the moment changes.
     */
    private data class Key(
        val view: SkyView,
        val epochSec: Long,
        val floor: ElevationTable,
        val latitude: Double,
        val longitude: Double,
    )

    /**
     * These fields are read and written only inside the synchronized draw.
     */
    private var lastKey: Key? = null
    private var cachedGeometry: HorizonPathBuilder.HorizonClip? = null
    private var cachedPath: org.jetbrains.skia.Path? = null

    @Synchronized
    fun draw(
        canvas: Canvas,
        view: SkyView,
        floor: ElevationTable,
        location: Location,
        epochSec: Long,
        colors: ChartColors,
    ): Boolean {
        var ok = try {
            val frame = HorizonCalculator.observerPosition(location, epochSec)

            // Rebuild the clip, and drop the cached fill path, when the key changes.
            val key = Key(view, epochSec, floor, location.latitude, location.longitude)
            if (key != lastKey) {
                // The previous Skia path is closed to release its native memory before it is
                // dropped.
                cachedPath?.close()
                cachedPath = null
                // lastKey is set only after buildClip returns, so a throwing build leaves the old
                // pair intact and is retried on the next call.
                cachedGeometry = HorizonPathBuilder.buildClip(view, frame, floor)
                lastKey = key
            }
            // This is non-null, since the first call always differs from a null lastKey.
            val clip = cachedGeometry!!

            val shaded = HorizonShader.drawHorizon(
                canvas,
                view.widthPx.toFloat(),
                view.heightPx.toFloat(),
                SkyProjection.create(view, frame),
                floor,
                colors.horizonFill.toArgb(),
            )
            if (!shaded) {
                // The shader did not draw: fill the polygon instead.
                if (!loggedFallback) {
                    loggedFallback = true
                    Logger.withTag("SkyShader").w {
                        "The Horizon layer is drawn as a polygon: its shader is unavailable on this system."
                    }
                }
                // The fill path is built only when the shader falls back, and is reused until the
                // key changes.
                val path = cachedPath ?: HorizonPathBuilder.buildPath(view, frame, floor, clip).also { cachedPath = it }
                Paint().use { paint ->
                    paint.isAntiAlias = true
                    paint.mode = PaintMode.FILL
                    paint.color = colors.horizonFill.toArgb()
                    // save and restore keep the view clip from affecting layers drawn later.
                    canvas.save()
                    canvas.clipRect(Rect.makeWH(view.widthPx.toFloat(), view.heightPx.toFloat()))
                    canvas.drawPath(path, paint)
                    canvas.restore()
                }
            }
            // The outline is stroked over whichever fill was drawn.
            strokeOutline(canvas, clip, colors)
            // This is true only when the shader drew, and false after a polygon fallback too.
            shaded
        } catch (e: Throwable) {
            // Only the first failure is logged.
            if (!loggedFailure) {
                loggedFailure = true
                Logger.withTag("SkyShader").w {
                    "The Horizon layer failed to draw: ${e.message ?: e::class.java.name}"
                }
            }
            false
        }
        return ok
    }

    /** Strokes the horizon outline: one anti-aliased line per run of at least
     * two points, closed where the run is closed. */
    private fun strokeOutline(
        canvas: Canvas,
        clip: HorizonPathBuilder.HorizonClip,
        colors: ChartColors,
    ) {
        // Returning here skips allocating a path when there is nothing to stroke.
        if (clip.runs.isEmpty()) return
        org.jetbrains.skia.PathBuilder().use { path ->
            for (index in clip.runs.indices) {
                val points = clip.runs[index].points
                if (points.size < 2) continue
                path.moveTo(points[0].x.toFloat(), points[0].y.toFloat())
                for (i in 1 until points.size) {
                    path.lineTo(points[i].x.toFloat(), points[i].y.toFloat())
                }
                if (clip.runs[index].closed) path.closePath()
            }
            org.jetbrains.skia.Paint().use { paint ->
                paint.isAntiAlias = true
                paint.mode = PaintMode.STROKE
                paint.strokeWidth = 1.5f
                paint.strokeCap = PaintStrokeCap.ROUND
                paint.strokeJoin = PaintStrokeJoin.ROUND
                paint.color = colors.horizonOutline.toArgb()
                path.detach().use { outline -> canvas.drawPath(outline, paint) }
            }
        }
    }
}
