package com.taldarix.nightfront.ui.sky

import java.awt.image.BufferedImage
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/**
 * Converts AWT raster/encoded images to Skia `Bitmap`s.
 * The pixel-format dance (BGRA/RGBA) follows the platform's N32 colour type.
 */
object BitmapConverter {
    /**
     * Copies an AWT raster into an opaque N32 Skia bitmap.
     */
    fun fromBufferedImage(image: BufferedImage): Bitmap {
        val w = image.width
        val h = image.height
        // getRGB yields one packed ARGB int per pixel, row-major with a stride of w, so pixel i
        // maps to byte offset i * 4.
        val argb = image.getRGB(0, 0, w, h, null, 0, w)
        val info = ImageInfo.makeN32(w, h, ColorAlphaType.OPAQUE)
        // N32 uses the platform's native byte order, so the channel order has to be checked at run
        // time.
        val bgra = info.colorType == ColorType.BGRA_8888
        val bytes = ByteArray(w * h * 4)
        for (i in argb.indices) {
            // toByte keeps only the low 8 bits, so shifting alone isolates each channel without a
            // mask.
            val r = (argb[i] shr 16).toByte()
            val g = (argb[i] shr 8).toByte()
            val b = argb[i].toByte()
            val o = i * 4
            if (bgra) { bytes[o] = b; bytes[o + 1] = g; bytes[o + 2] = r }
            else { bytes[o] = r; bytes[o + 1] = g; bytes[o + 2] = b }
            // Source alpha is dropped because the bitmap is declared OPAQUE.
            bytes[o + 3] = 0xFF.toByte()
        }
        val bitmap = Bitmap()
        // Rows are tightly packed, so the row stride is w * 4.
        check(bitmap.installPixels(info, bytes, w * 4)) { "Skia refused the pixels" }
        return bitmap
    }

    /**
     * Decodes the bytes and, when the larger side exceeds [maxPx], downscales
     * with linear mipmap filtering; never upscales. Returns null on
     * undecodable bytes.
     */
    fun fromEncodedScaled(bytes: ByteArray, maxPx: Int): Bitmap? = try {
        val full = Image.makeFromEncoded(bytes)
        full.use {
            val srcMax = maxOf(it.width, it.height)
            if (srcMax <= maxPx) {
                Bitmap.makeFromImage(it)
            } else {
                // For example, 4000x3000 with maxPx 1000 gives k = 0.25 and an output of 1000x750.
                val k = maxPx.toDouble() / srcMax
                // Clamping to 1 keeps thin images alive: 5000x1 with maxPx 100 would otherwise
                // round to height 0.
                val w = maxOf(1, Math.round(it.width * k).toInt())
                val h = maxOf(1, Math.round(it.height * k).toInt())
                val surface = Surface.makeRasterN32Premul(w, h)
                surface.use { s ->
                    s.canvas.drawImageRect(
                        it,
                        Rect.makeWH(it.width.toFloat(), it.height.toFloat()),
                        Rect.makeWH(w.toFloat(), h.toFloat()),
                        FilterMipmap(FilterMode.LINEAR, MipmapMode.LINEAR),
                        null,
                        true,
                    )
                    s.makeImageSnapshot().use { snap -> Bitmap.makeFromImage(snap) }
                }
            }
        }
    } catch (e: IllegalArgumentException) {
        null
    }

    /** Decode encoded image bytes into a bitmap via Skia; null on
     * undecodable bytes. */
    fun fromEncoded(bytes: ByteArray): Bitmap? = try {
        val image = Image.makeFromEncoded(bytes)
        image.use { Bitmap.makeFromImage(it) }
    } catch (e: IllegalArgumentException) {
        null
    }
}
