package com.taldarix.nightfront.ui.sky

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Shader

/**
 * Skia [Bitmap] made immutable and wrapped in an [Image] whose [shader]
 * clamps at the edges and samples with linear filtering and linear mipmaps.
 */
class MipmappedBitmap(bitmap: Bitmap, val level: Int = 0) : ByteSized {

    private val bitmap: Bitmap = bitmap
    /**
     * Multiplied before dividing so the 4/3 is not lost to integer truncation; for example 1024
     * row bytes × 512 rows = 524288, giving 699050. The value is fixed here, so byteCount stays
     * the same after release.
     */
    private val byteSize: Long = bitmap.rowBytes.toLong() * bitmap.height * 4 / 3

    private val image: Image = run {
        // Made immutable before the Image is built, so the pixels the image and shader read cannot
        // be changed through this bitmap afterwards.
        bitmap.setImmutable()
        Image.makeFromBitmap(bitmap)
    }

    val shader: Shader = image.makeShader(
        FilterTileMode.CLAMP,
        FilterTileMode.CLAMP,
        FilterMipmap(FilterMode.LINEAR, MipmapMode.LINEAR),
        null,
    )

    private var closed: Boolean = false

    /** Width of the bitmap in pixels (level-0 dimensions). */
    val width: Int get() = bitmap.width

    /** Height of the bitmap in pixels (level-0 dimensions). */
    val height: Int get() = bitmap.height

    /** Byte cost of level 0 plus the mip chain, estimated as 4/3 of level 0. */
    override val byteCount: Long get() = byteSize

    /**
     * Copies the pixels of 4-byte or GRAY_8 bitmaps; null once released or for other formats.
     */
    fun readPixels(): Pair<ImageInfo, ByteArray>? = synchronized(this) {
        if (closed) return null
        val info = bitmap.imageInfo
        val bpp = info.bytesPerPixel
        if (bpp == 4 || (bpp == 1 && info.colorType == ColorType.GRAY_8)) {
            // Rows are requested tightly packed (width × bpp, e.g. 100 px × 4 = 400 bytes),
            // whatever padding bitmap.rowBytes has.
            val rowBytes = info.width * bpp
            val bytes = bitmap.readPixels(info, rowBytes, 0, 0) ?: return null
            return info to bytes
        }
        return null
    }

    /**
     * Closes the derived [Shader] and [Image], then the source [Bitmap]; later calls do nothing.
     */
    fun release() {
        synchronized(this) {
            if (!closed) {
                closed = true
                // Shader and image are built from the bitmap, so they are closed before it.
                shader.close()
                image.close()
                bitmap.close()
            }
        }
    }
}
