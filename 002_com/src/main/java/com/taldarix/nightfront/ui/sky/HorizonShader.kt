package com.taldarix.nightfront.ui.sky

import co.touchlab.kermit.Logger
import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.model.HorizonPoint
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.OptimizationCriteria
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorSpace
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.RuntimeShaderBuilder
import org.jetbrains.skia.Shader

/**
 * The sky's horizon occlusion, drawn per pixel by a Skia runtime effect (SkSL).
 *
 * The call site's color is drawn over a full rect; its alpha is the mask, covering every pixel whose
 * altitude lies below the horizon floor at that pixel's azimuth.
 */
internal object HorizonShader {

        /**
         * The SkSL source.
         *
         * Each pixel is mapped back through the stereographic projection to a direction
         * `h = ((4 - rho2)*hc + 4*(q.x*hr + q.y*hu)) / (4 + rho2)`, from which altitude and azimuth follow;
         * near the poles (|h.x| + |h.y| < 1e-9) the azimuth is taken as 0. The floor elevation is read from
         * `floorTex`, two alpha bytes (hi, lo) per degree of azimuth spanning -90..90 degrees, interpolated
         * linearly between neighboring degrees. Coverage is a smoothstep across 2*bandPx of how many pixels
         * the floor lies above the pixel's altitude.
         */
        private const val HORIZON_SKSL = """
uniform shader floorTex;
float floorSample(float i) {
    float hi = floor(floorTex.eval(float2(2.0 * i + 0.5, 0.5)).a * 255.0 + 0.5);
    float lo = floor(floorTex.eval(float2(2.0 * i + 1.5, 0.5)).a * 255.0 + 0.5);
    return (hi * 256.0 + lo) / 65535.0 * 180.0 - 90.0;
}
float floorAt(float azDeg) {
    float a = mod(azDeg, 360.0);
    // mod() of a hair under 0 rounds to exactly 360.0 in float32: clamp so the index never leaves the 720-wide texture.
    float i = min(floor(a), 359.0);
    float i1 = mod(i + 1.0, 360.0);
    return mix(floorSample(i), floorSample(i1), a - i);
}

uniform float2 origin;
uniform float ppu;
uniform float3 hc;
uniform float3 hr;
uniform float3 hu;
uniform float bandPx;
layout(color) uniform half4 scrim;
half4 main(float2 p) {
    float2 q = float2(p.x - origin.x, origin.y - p.y) / ppu;
    float rho2 = dot(q, q);
    float d = 4.0 + rho2;
    float3 h = ((4.0 - rho2) / d) * hc + (4.0 / d) * (q.x * hr + q.y * hu);
    float alt = degrees(atan(h.z, length(h.xy)));
    float az = (abs(h.x) + abs(h.y) < 1e-9) ? 0.0 : degrees(atan(h.y, h.x));
    float pxPerDeg = ppu * (1.0 + 0.25 * rho2) * 0.017453292519943295;
    float below = (floorAt(az) - alt) * pxPerDeg;
    float cover = smoothstep(-bandPx, bandPx, below);
    return half4(half3(scrim.rgb * scrim.a), scrim.a) * half(cover);
}
"""

    private val horizonProgram = SkyShader(name = "horizon", sksl = HORIZON_SKSL)

    /** Set once the first draw failure has been logged, so it is logged only once. */
        @Volatile
        private var shaderFailureLogged = false

        /** One-entry cache of the floor texture, keyed by the elevation table's equality. */
        private var cachedCriteria: ElevationTable? = null
        private var cachedImage: Image? = null
        private var cachedShader: Shader? = null

    val location = Location(latitude = 40.0, longitude = -105.0, elevationMeters = 1655.0, timezoneId = "UTC")
    /**
     * Values step between 15, 5 and 30 across one-unit gaps (119/120, 135/136, 149/150, 165/166),
     * giving sharp edges to compare against.
     */
    private val horizonProfile = HorizonProfile(
        listOf(0.0 to 15.0, 119.0 to 15.0, 120.0 to 5.0, 135.0 to 5.0, 136.0 to 15.0,
               149.0 to 15.0, 150.0 to 30.0, 165.0 to 30.0, 166.0 to 15.0, 360.0 to 15.0)
            .map { HorizonPoint(it.first, it.second) },
    )

        /** Whether the horizon effect compiled. */
        fun isAvailable(): Boolean = horizonProgram.compile() != null

        /**
         * Returns the floor texture shader for [elevations], rebuilding it (and closing the previous
         * shader and image) only when the table changed. The returned shader stays owned by the cache.
         */
        @Synchronized
        private fun obtainShader(elevations: ElevationTable): Shader {
            // A cache hit returns the shader the cache still owns, so callers must not close it.
            cachedShader?.let { if (cachedCriteria == elevations) return it }
            // The previous shader and image are closed before the new texture is built, so a
            // returned shader must not be kept past the next change of table.
            cachedShader?.close()
            cachedImage?.close()
            val (image, shader) = FloorTexture.makeTexture(elevations.samples)
            cachedCriteria = elevations
            cachedImage = image
            cachedShader = shader
            return shader
        }

        /**
         * Paints the horizon occlusion in [scrimColor] (ARGB) over a [width] x [height] rect. Returns false
         * if the effect is unavailable or the draw threw.
         */
        fun drawHorizon(
            canvas: Canvas,
            width: Float,
            height: Float,
            projection: SkyProjection,
            elevations: ElevationTable,
            scrimColor: Int,
        ): Boolean {
            // A failed compile returns false without logging.
            val effect = horizonProgram.compile() ?: return false
            return try {
                val floorShader = obtainShader(elevations)
                RuntimeShaderBuilder(effect).use { builder ->
                    builder.child("floorTex", floorShader)
                    // Origin is in pixels; the shader flips y so that up on screen is positive.
                    builder.uniform("origin", projection.originX.toFloat(), projection.originY.toFloat())
                    builder.uniform("ppu", projection.pixelsPerUnit.toFloat())
                    // The bases are narrowed to float32, the precision the shader computes in.
                    builder.uniform("hc", projection.centerBasis[0].toFloat(), projection.centerBasis[1].toFloat(), projection.centerBasis[2].toFloat())
                    builder.uniform("hr", projection.rightBasis[0].toFloat(), projection.rightBasis[1].toFloat(), projection.rightBasis[2].toFloat())
                    builder.uniform("hu", projection.upBasis[0].toFloat(), projection.upBasis[1].toFloat(), projection.upBasis[2].toFloat())
                    builder.uniform("bandPx", projection.bandPx.toFloat())
                    // layout(color): unpremultiplied (r,g,b,a) in 0..1, unpacked from the ARGB int.
                    builder.uniform(
                        "scrim",
                        (scrimColor ushr 16 and 0xFF) / 255f,
                        (scrimColor ushr 8 and 0xFF) / 255f,
                        (scrimColor and 0xFF) / 255f,
                        (scrimColor ushr 24 and 0xFF) / 255f,
                    )
                    // The built shader is closed after this single draw; the floor shader stays
                    // with the cache.
                    builder.makeShader().use { shader ->
                        Paint().use { paint ->
                            paint.shader = shader
                            canvas.drawRect(Rect.makeWH(width, height), paint)
                        }
                    }
                }
                true
            } catch (error: Throwable) {
                // Log only the first failure; the caller falls back to drawing the polygon.
                if (!shaderFailureLogged) {
                    // Set before logging, so failures in later frames stay silent.
                    shaderFailureLogged = true
                    // Falls back to the class name when the throwable carries no message.
                    Logger.withTag("SkyShader").w { "The horizon shader failed to draw (the polygon is drawn instead): ${error.message ?: error::class.java.name}" }
                }
                false
            }
        }

    /**
     * The coverage the shader computes for screen point ([x], [y]), in 0..1: a smoothstep across
     * 2*bandPx of how far the floor elevation at the point's azimuth (shifted by [azOffset]) lies above
     * its altitude (shifted by [altOffset]).
     */
    fun horizonBlend(x: Double, y: Double, projection: SkyProjection, elevations: ElevationTable, azOffset: Double, altOffset: Double): Double {
        val b = projection.evaluateBasis(x, y)
        val alt = Math.toDegrees(atan2(b[2], hypot(b[0], b[1]))) + altOffset
        // Uses the same threshold as the shader, so a direction straight up or down reads azimuth
        // 0.
        val az = if (abs(b[0]) + abs(b[1]) < 1e-9) 0.0 else Math.toDegrees(atan2(b[1], b[0]))
        // Adding bandPx here and dividing by 2*bandPx below reproduces smoothstep(-bandPx, bandPx,
        // below). With bandPx = 1 and the floor 0.5 px above the point, blend is 1.5, t is 0.75
        // and coverage is 0.84375.
        val blend = (elevations.lookupElevation(az + azOffset) - alt) * projection.angularScaleAt(x, y) + projection.bandPx
        val t = (blend / (2.0 * projection.bandPx)).coerceIn(0.0, 1.0)
        // This is the same cubic as SkSL smoothstep, so a floor exactly at the point's altitude
        // gives 0.5.
        return t * t * (3 - 2 * t)
    }

    /** The color spaces [compare] runs under: untagged, sRGB and Display P3. */
        fun colorSpaces(): List<Pair<String, org.jetbrains.skia.ColorSpace?>> = listOf(
            "untagged" to null,
            "sRGB" to org.jetbrains.skia.ColorSpace.sRGB,
            "Display P3" to org.jetbrains.skia.ColorSpace.displayP3,
        )

    /**
     * Renders the mask under [space] and compares each pixel's alpha with the range [horizonBlend] spans
     * over small azimuth and altitude offsets around that pixel's center.
     */
    fun compare(name: String, space: ColorSpace?, projection: SkyProjection, elevations: ElevationTable, width: Int, height: Int): Comparison {
        val alphas = renderAlphaMask(space, projection, elevations, width, height)
        var shaded = 0
        var clear = 0
        var maxAlphaError = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                // When the shader did not draw, every pixel reads 0 and is counted as clear.
                val alpha = if (alphas != null) alphas[y * width + x] else 0
                var minAlpha = 255
                var maxAlpha = 0
                // The expected alpha is a range over a 3x3 grid of azimuth offsets (±0.02°) and
                // altitude offsets (±0.005°). Float32 rounding in the shader near steep floor
                // edges then does not count as error.
                for (azStep in -1..1) {
                    for (altStep in -1..1) {
                        // Sampled at the pixel center (+0.5), matching the coordinate the shader's
                        // main receives.
                        val expected = (horizonBlend(x + 0.5, y + 0.5, projection, elevations, azStep * 0.02, altStep * 0.005) * 255.0).roundToInt()
                        minAlpha = min(minAlpha, expected)
                        maxAlpha = max(maxAlpha, expected)
                    }
                }
                maxAlphaError = max(
                    maxAlphaError,
                    if (alpha in minAlpha..maxAlpha) 0 else min(abs(alpha - minAlpha), abs(alpha - maxAlpha)),
                )
                // Only fully opaque or fully empty pixels count as shaded or clear; partial ones
                // count in neither.
                if (alpha == 255) shaded++
                if (alpha == 0) clear++
            }
        }
        return Comparison(name, width * height, shaded, clear, maxAlphaError, alphas != null)
    }

    data class Comparison(
            val colorSpace: String,
            val pixels: Int,
            val shaded: Int,       // drawn as obstruction
            val clear: Int,        // drawn empty
            val maxAlphaError: Int, // how far any alpha reads outside its local band of expected values
            val drawn: Boolean,
    )

        /**
         * Renders the horizon in opaque white into a raster surface of the given size and color space
         * and returns each pixel's alpha, or null if the shader could not draw.
         */
        fun renderAlphaMask(space: org.jetbrains.skia.ColorSpace?, projection: SkyProjection, elevations: ElevationTable, width: Int, height: Int): IntArray? {
            val info = org.jetbrains.skia.ImageInfo(width, height, org.jetbrains.skia.ColorType.RGBA_8888, org.jetbrains.skia.ColorAlphaType.PREMUL, space)
            val pixels = org.jetbrains.skia.Surface.makeRaster(info).use { surface ->
                if (!drawHorizon(surface.canvas, width.toFloat(), height.toFloat(), projection, elevations, 0xFFFFFFFF.toInt())) return null
                surface.makeImageSnapshot().use { image ->
                    org.jetbrains.skia.Bitmap.makeFromImage(image).use { bitmap ->
                        bitmap.readPixels(info, width * 4, 0, 0)
                    } ?: error("could not read the rendered frame back")
                }
            }
            /**
             * Byte 3 of each RGBA_8888 pixel is alpha; masking with 0xFF undoes the sign of
             * Kotlin's Byte.
             */
            return IntArray(width * height) { pixels[it * 4 + 3].toInt() and 0xFF }
        }

        /** The demo sky view and elevation table for a [width] x [height] screen. */
        fun defaultSetup(width: Int, height: Int): Pair<SkyProjection, ElevationTable> {
            val skyState = makeSkyState(width, height)
            // Uses the same instant as makeSkyState, so the view center and the observer agree.
            val projection = SkyProjection.create(skyState, HorizonCalculator.observerPosition(location, 1798000000L))
            return projection to defaultCriteria()
        }

    fun makeSkyState(width: Int, height: Int): SkyView {
            val center = HorizonCalculator.directionTo(18.0, 140.0, location, 1798000000L)
            return SkyView.create(center.ra, center.dec, 60.0, width.toDouble(), height.toDouble())
        }

        /** A 15-degree minimum altitude over the demo horizon profile. */
        fun defaultCriteria(): ElevationTable = ElevationTable.buildTable(OptimizationCriteria(minAltitudeDeg = 15.0, horizon = horizonProfile))
}
