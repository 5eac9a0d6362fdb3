/*
 * Projects the terrain horizon from an elevation table onto the sky view and builds a fillable
 * path for the region the terrain hides. buildClip samples the horizon at each degree of azimuth
 * and refines spans until each covers about two pixels on screen. It then splits the ring into
 * screen runs limited to a clip angle around the view direction. buildPath turns that clip into an
 * even-odd path, closing open runs along the clip circle and checking the fill against one test
 * point. The object keeps no state, and buildPath expects a HorizonClip built from the same view,
 * frame and table.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.ScreenPoint
import com.taldarix.nightfront.astro.SkyFrame
import com.taldarix.nightfront.astro.SkyView
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.PathFillMode
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Builds the on-screen horizon outline and the terrain-occluded region path for the sky canvas.
 */
internal object HorizonPathBuilder {

    /**
     * A horizon point at one azimuth, with its angular distance from the view direction.
     */
    private class HorizonSample(
        val az: Double,
        val alt: Double,
        val v: DoubleArray,
        val angleDeg: Double,
    )

    /**
     * Horizon runs in screen space plus the clip circle around the view centre.
     */
    class HorizonClip(
        val runs: List<HorizonRun>,
        val originX: Double,
        val originY: Double,
        val clipRadiusPx: Double,
    )

    /**
     * One horizon polyline in screen space; closed when the whole horizon lies within the clip angle.
     */
    class HorizonRun(
        val points: List<ScreenPoint>,
        val closed: Boolean
    )

    /**
     * Samples the horizon over all azimuths and splits it into runs that lie within the clip angle.
     */
    fun buildClip(
        view: SkyView,
        frame: SkyFrame,
        table: ElevationTable
    ): HorizonClip {
        val dir = view.direction
        val halfDiag = hypot(view.widthPx / 2.0, view.heightPx / 2.0)
        /**
         * The angle comes from r = 2·f·tan(θ/2), padded by 10% and capped just below 90°. For
         * example, an 800×600 view with focal 500 has halfDiag 500, giving 2·atan(0.5) = 53.13°,
         * then 58.45°.
         */
        val maxAng = min(CLIP_ANGLE_CAP_DEG, Math.toDegrees(2.0 * atan(halfDiag / view.focalPx / 2.0)) * CLIP_PAD_FACTOR + 0.001)
        /**
         * This inverts the relation above, so the 58.45° example gives 2·tan(29.22°)·500 ≈ 559 px.
         */
        val clipRadius = 2.0 * tan(Math.toRadians(maxAng) / 2.0) * view.focalPx
        val clipCx = view.widthPx / 2.0
        val clipCy = view.heightPx / 2.0
        val samples = ArrayList<HorizonSample>(HORIZON_SAMPLE_CAPACITY)
        var lo = sampleHorizon(table, frame, dir, 0.0)
        /**
         * The loop runs through 360 so the last span wraps back to 0°. subdivide adds only each
         * span's lower end, so 360° itself is never stored twice.
         */
        for (d in 1..360) {
            val hi = sampleHorizon(table, frame, dir, d.toDouble())
            subdivide(maxAng, samples, view.focalPx, table, frame, dir, lo, hi, 0)
            lo = hi
        }
        val visible = BooleanArray(samples.size) { samples[it].angleDeg < maxAng }
        if (visible.all { it }) {
            // mapNotNull drops samples that the view cannot project.
            val pts = samples.mapNotNull { toPoint(view, it) }
            return HorizonClip(listOf(HorizonRun(pts, true)), clipCx, clipCy, clipRadius)
        }
        /**
         * With no runs, buildPath can only add the full clip circle, through its anchor check.
         */
        if (visible.none { it }) return HorizonClip(emptyList(), clipCx, clipCy, clipRadius)
        val pieces = ArrayList<HorizonRun>()
        // Walk once around from a hidden sample; each stretch of visible samples becomes a run
        // bounded by the bisected points where the horizon enters and leaves the clip angle.
        val firstHidden = visible.indexOfFirst { !it }
        var i = firstHidden
        /**
         * The walk covers one full lap starting from a hidden sample. The index / size term adds
         * 360° once the index wraps: with 400 samples, i = 399 pairs az[399] with az[0] + 360, so
         * bisection sees increasing azimuths.
         */
        val end = firstHidden + samples.size
        while (i < end) {
            val a = i % samples.size
            val b = (i + 1) % samples.size
            if (!visible[a] && visible[b]) {
                val pts = ArrayList<ScreenPoint>()
                val thetaL = samples[a].az + 360.0 * (i / samples.size)
                val thetaR = samples[b].az + 360.0 * ((i + 1) / samples.size)
                bisectEdge(maxAng, table, frame, dir, view, clipCx, clipCy, clipRadius, samples[a], samples[b], thetaL, thetaR)?.let { pts.add(it) }
                var j = i + 1
                // This stops at the latest at firstHidden, because at least one sample is hidden
                // here.
                while (visible[j % samples.size]) {
                    toPoint(view, samples[j % samples.size])?.let { pts.add(it) }
                    j++
                }
                // vr is the last visible lap index, and j is the first hidden index after it.
                val vr = j - 1
                val vl = vr % samples.size
                val vrR = j % samples.size
                val tVr = samples[vl].az + 360.0 * (vr / samples.size)
                val tVrR = samples[vrR].az + 360.0 * ((j) / samples.size)
                // Arguments are passed hidden first, so bisection starts from the outside end of
                // the exit edge.
                bisectEdge(maxAng, table, frame, dir, view, clipCx, clipCy, clipRadius, samples[vrR], samples[vl], tVrR, tVr)?.let { pts.add(it) }
                // A run shorter than two points cannot form a segment, so it is dropped.
                if (pts.size >= 2) pieces.add(HorizonRun(pts, false))
                // Scanning resumes at the hidden sample that ended this run.
                i = j
            } else i++
        }
        return HorizonClip(pieces, clipCx, clipCy, clipRadius)
    }

    /**
     * Builds the even-odd path of the occluded region from [clip], closing open runs along the clip circle.
     */
    fun buildPath(
        view: SkyView,
        frame: SkyFrame,
        table: ElevationTable,
        clip: HorizonClip
    ): Path {
        // Even-odd filling lets a later full circle invert the region inside the clip circle.
        val path = PathBuilder(PathFillMode.EVEN_ODD)
        for (run in clip.runs) {
            if (run.points.size < 2) continue
            path.moveTo(run.points[0].x.toFloat(), run.points[0].y.toFloat())
            for (p in run.points.drop(1)) path.lineTo(p.x.toFloat(), p.y.toFloat())
            if (!run.closed) {
                // Run ends sit on the clip circle because projectPoint puts them there. The arc
                // goes from the last point back to the first in increasing atan2 angle.
                val t1 = atan2(run.points.last().y - clip.originY, run.points.last().x - clip.originX)
                var t2 = atan2(run.points.first().y - clip.originY, run.points.first().x - clip.originX)
                // For example, t1 = 170° and t2 = −170° becomes t2 = 190°, which gives a 20-step
                // arc of one step per degree.
                if (t2 < t1) t2 += 2.0 * PI
                val steps = max(1, Math.toDegrees(t2 - t1).toInt())
                for (k in 1..steps) {
                    val th = t1 + (t2 - t1) * k / steps
                    path.lineTo(
                        (clip.originX + clip.clipRadiusPx * cos(th)).toFloat(),
                        (clip.originY + clip.clipRadiusPx * sin(th)).toFloat()
                    )
                }
            }
            path.closePath()
        }
        // If a test point far from the horizon disagrees with the path, invert the path with the full clip circle.
        val anchor = findFarthestPoint(view, frame, table)
        val anchorOccluded = isOccluded(view, frame, table, anchor.first, anchor.second)
        // A snapshot lets the builder keep being extended after the containment test.
        val containsAnchor = path.snapshot().use { it.contains(anchor.first.toFloat(), anchor.second.toFloat()) }
        if (containsAnchor != anchorOccluded) {
            // This circle is added only when the anchor test disagrees. Under even-odd filling it
            // flips inside and outside within the clip circle.
            path.moveTo((clip.originX + clip.clipRadiusPx).toFloat(), clip.originY.toFloat())
            for (a in 1..359) {
                val rad = Math.toRadians(a.toDouble())
                path.lineTo(
                    (clip.originX + clip.clipRadiusPx * cos(rad)).toFloat(),
                    (clip.originY + clip.clipRadiusPx * sin(rad)).toFloat()
                )
            }
            path.closePath()
        }
        // detach returns the finished path, and use closes the builder.
        return path.use { it.detach() }
    }

    /**
     * Whether the screen point lies below the horizon elevation; false when it cannot be unprojected.
     */
    fun isOccluded(
        view: SkyView,
        frame: SkyFrame,
        table: ElevationTable,
        sx: Double,
        sy: Double
    ): Boolean {
        // unproject's result is read as degrees by toVector, then converted to altitude and
        // azimuth for comparison.
        val radec = view.unproject(sx, sy) ?: return false
        val vec = toVector(radec.ra, radec.dec)
        val altAz = frame.vectorToAltAz(vec[0], vec[1], vec[2])
        return altAz.altitude < table.lookupElevation(altAz.azimuth)
    }

    private fun sampleHorizon(
        table: ElevationTable,
        frame: SkyFrame,
        cameraDir: DoubleArray,
        azimuthDeg: Double
    ): HorizonSample {
        val altitude = table.lookupElevation(azimuthDeg)
        val vec = frame.horizontalToVector(altitude, azimuthDeg)
        val dx = vec[0] - cameraDir[0]
        val dy = vec[1] - cameraDir[1]
        val dz = vec[2] - cameraDir[2]
        // For unit vectors, a chord length c means an angle of 2·asin(c/2); a chord of √2 gives
        // 90°. The coercion keeps rounding from pushing asin past 1.
        val angleDeg = Math.toDegrees(2.0 * asin(sqrt(dx * dx + dy * dy + dz * dz).div(2.0).coerceAtMost(1.0)))
        return HorizonSample(azimuthDeg, altitude, vec, angleDeg)
    }

    private fun angularScale(maxAngDeg: Double, focalPx: Double, angDeg: Double): Double {
        val tanHalf = tan(Math.toRadians(angDeg.coerceAtMost(maxAngDeg)) / 2.0)
        // This is dr/dθ of r = 2f·tan(θ/2), converted to pixels per degree and capped at maxAng.
        // At θ = 0 with f = 500 it is about 8.73 px per degree.
        return focalPx * (1.0 + tanHalf * tanHalf) * PI / 180.0
    }

    private fun subdivide(
        maxAngDeg: Double,
        samples: ArrayList<HorizonSample>,
        focalPx: Double,
        table: ElevationTable,
        frame: SkyFrame,
        cameraDir: DoubleArray,
        lo: HorizonSample,
        hi: HorizonSample,
        depth: Int
    ) {
        // The azimuth width plus the altitude change is used as a rough bound on the span's
        // angular length.
        val dAz = hi.az - lo.az + abs(hi.alt - lo.alt)
        val iMinAng = max(lo.angleDeg, hi.angleDeg) - dAz
        // Even the nearest point the span could reach lies outside the clip angle, so refining it
        // gains nothing.
        if (iMinAng > maxAngDeg) {
            samples.add(lo)
            return
        }
        val span = angularScale(maxAngDeg, focalPx, max(lo.angleDeg, hi.angleDeg) + dAz)
        // For example, with f = 500 near the centre, a 1° span is about 8.7 px. It splits to 0.5°,
        // then 0.25° (2.2 px), then 0.125° (1.1 px), where it stops.
        if (dAz * span <= SUBDIVIDE_PX || depth >= SUBDIVIDE_MAX_DEPTH) {
            samples.add(lo)
            return
        }
        val mid = sampleHorizon(table, frame, cameraDir, (lo.az + hi.az) / 2.0)
        // Recursing left before right keeps samples in ascending azimuth. The shared midpoint is
        // stored only once, as the lower end of the right half.
        subdivide(maxAngDeg, samples, focalPx, table, frame, cameraDir, lo, mid, depth + 1)
        subdivide(maxAngDeg, samples, focalPx, table, frame, cameraDir, mid, hi, depth + 1)
    }

    private fun toPoint(view: SkyView, sample: HorizonSample): ScreenPoint? =
        view.projectVector(sample.v[0], sample.v[1], sample.v[2])

    private fun projectPoint(
        view: SkyView,
        clipCx: Double,
        clipCy: Double,
        clipRadius: Double,
        vec: DoubleArray
    ): ScreenPoint? {
        val pt = view.projectVector(vec[0], vec[1], vec[2]) ?: return null
        val dx = pt.x - clipCx
        val dy = pt.y - clipCy
        val len = hypot(dx, dy)
        // The point is pushed radially onto the clip circle so run ends meet the arcs buildPath
        // draws. A point at the exact centre is returned unchanged.
        return if (len == 0.0) pt else ScreenPoint(clipCx + dx / len * clipRadius, clipCy + dy / len * clipRadius)
    }

    private fun bisectEdge(
        maxAngDeg: Double,
        table: ElevationTable,
        frame: SkyFrame,
        cameraDir: DoubleArray,
        view: SkyView,
        clipCx: Double,
        clipCy: Double,
        clipRadius: Double,
        hidden: HorizonSample,
        visible: HorizonSample,
        thetaHidden: Double,
        thetaVisible: Double
    ): ScreenPoint? {
        var t1 = thetaHidden
        var t2 = thetaVisible
        // t2 always stays on the side inside the clip angle and t1 outside, so 48 halvings narrow
        // the crossing azimuth.
        repeat(BISECT_ITERATIONS) {
            val tm = (t1 + t2) / 2.0
            if (sampleHorizon(table, frame, cameraDir, tm).angleDeg < maxAngDeg) t2 = tm else t1 = tm
        }
        // If the crossing cannot be projected, the visible sample's own point is used; null
        // results only when both projections fail.
        return projectPoint(
            view,
            clipCx,
            clipCy,
            clipRadius,
            sampleHorizon(table, frame, cameraDir, t2).v
        ) ?: toPoint(view, visible)
    }

    private fun score(
        view: SkyView,
        frame: SkyFrame,
        table: ElevationTable,
        point: Pair<Double, Double>
    ): Double {
        // A score of −1 makes an unprojectable candidate lose to any projectable one.
        val radec = view.unproject(point.first, point.second) ?: return -1.0
        val vec = toVector(radec.ra, radec.dec)
        val altAz = frame.vectorToAltAz(vec[0], vec[1], vec[2])
        return abs(altAz.altitude - table.lookupElevation(altAz.azimuth))
    }

    private fun findFarthestPoint(
        view: SkyView,
        frame: SkyFrame,
        table: ElevationTable
    ): Pair<Double, Double> {
        val w = view.widthPx
        val h = view.heightPx
        val candidates = listOf(
            Pair(w / 2, h / 2),
            Pair(0.0, 0.0),
            Pair(w, 0.0),
            Pair(0.0, h),
            Pair(w, h),
            Pair(w / 2, 0.0),
            Pair(w / 2, h),
            Pair(0.0, h / 2),
            Pair(w, h / 2),
        )
        var bestPoint = candidates[0]
        var bestDist = score(view, frame, table, bestPoint)
        for (i in 1..<candidates.size) {
            val point = candidates[i]
            val dist = score(view, frame, table, point)
            // The strict comparison keeps the earlier candidate on ties, so the centre wins an
            // equal score.
            if (bestDist.compareTo(dist) < 0) {
                bestDist = dist
                bestPoint = point
            }
        }
        return bestPoint
    }

    private fun toVector(raDeg: Double, decDeg: Double): DoubleArray {
        val ra = Math.toRadians(raDeg)
        val dec = Math.toRadians(decDeg)
        // Converts right ascension and declination in degrees to a unit vector on the celestial
        // sphere.
        return doubleArrayOf(cos(dec) * cos(ra), cos(dec) * sin(ra), sin(dec))
    }

    private const val BISECT_ITERATIONS: Int = 48
    private const val CLIP_ANGLE_CAP_DEG: Double = 89.9
    private const val CLIP_PAD_FACTOR: Double = 1.1
    private const val HORIZON_SAMPLE_CAPACITY: Int = 1024
    private const val SUBDIVIDE_MAX_DEPTH: Int = 40

    private const val SUBDIVIDE_PX: Double = 2.0
}
