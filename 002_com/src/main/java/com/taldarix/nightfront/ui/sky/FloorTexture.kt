package com.taldarix.nightfront.ui.sky

import kotlin.math.floor
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Shader

/**
 * A floor table of 360 latitude samples, one per degree of azimuth, as a one-row Skia texture.
 *
 * Each sample is stored in 16 bits across two RGBA pixels: the high byte in the first pixel's
 * alpha, the low byte in the second pixel's alpha.
 */
internal object FloorTexture {
    /** Packs [rendered] into the bytes of a 720 × 1 RGBA texture. */
    fun encodeTable(rendered: DoubleArray): ByteArray {
        require(rendered.size == 360) { "a floor table has 360 samples, not ${rendered.size}" }
        val bytes = ByteArray(2880)
        for (sample in 0 until 360) {
            val encoded = encodeLatitude(rendered[sample])
            bytes[8 * sample + 3] = (encoded ushr 8).toByte()
            bytes[8 * sample + 7] = (encoded and 0xFF).toByte()
        }
        return bytes
    }

    /** Maps a latitude in [-90, 90]° onto 16 bits; non-finite values count as -90°. */
    private fun encodeLatitude(degrees: Double): Int {
        val clamped = degrees.takeIf(Double::isFinite)?.coerceIn(-90.0, 90.0) ?: -90.0
        return Math.round((clamped + 90.0) / 180.0 * 65_535.0).toInt()
    }

    /** Each sample rounded through the 16-bit encoding, as the texture stores it. */
    fun decodeTable(resumed: DoubleArray): DoubleArray {
        require(resumed.size == 360) { "a floor table has 360 samples, not ${resumed.size}" }
        return DoubleArray(360) { sample ->
            encodeLatitude(resumed[sample]) / 65_535.0 * 180.0 - 90.0
        }
    }

    /** Linearly interpolates the table at an azimuth, wrapping at 360°. */
    fun sampleTable(rendered: DoubleArray, azimuthDeg: Double): Double {
        val folded = ((azimuthDeg % 360.0) + 360.0) % 360.0
        val lower = floor(folded)
        val fraction = folded - lower
        val index = lower.toInt() % 360
        val next = (index + 1) % 360
        return rendered[index] + (rendered[next] - rendered[index]) * fraction
    }

    /** The table's texture and a clamped shader over it. */
    fun makeTexture(rendered: DoubleArray): Pair<Image, Shader> {
        val raster = Image.makeRaster(
            ImageInfo(720, 1, ColorType.RGBA_8888, ColorAlphaType.PREMUL, null),
            encodeTable(rendered),
            2880,
        )
        return raster to raster.makeShader(FilterTileMode.CLAMP, FilterTileMode.CLAMP, SamplingMode.DEFAULT, null)
    }
}
