/*
 * Wraps a Skia bitmap for one image tier and lazily builds and caches an immutable Image and a
 * clamped, linearly mipmapped Shader from it. Both getters lock on the instance, and getShader
 * goes through getImage. close releases the shader, image and bitmap under the same lock.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import com.taldarix.nightfront.skymap.ImageTier
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Shader

/**
 * A Skia [Bitmap] of one image tier, with its [Image] and [Shader] created on first use.
 * [close] releases all of them together.
 */
internal class BitmapTexture(
    val source: ImageTier,
    private val bitmap: Bitmap,
) : ByteSized {
    /**
     * Uses Long arithmetic with the fraction truncated; for example, 4000 row bytes × 1000 rows =
     * 4,000,000, reported as 5,333,333.
     */
    private val byteSize = bitmap.rowBytes.toLong() * bitmap.height * 4 / 3
    private val imageBitmap: ImageBitmap by lazy { bitmap.asComposeImageBitmap() }
    private var image: Image? = null
    private var shader: Shader? = null

    val width: Int get() = bitmap.width

    val height: Int get() = bitmap.height

    override val byteCount: Long get() = byteSize

    fun getImage(): Image = synchronized(this) {
        image ?: run {
            // The bitmap's pixels must not be written once the Image exists.
            bitmap.setImmutable()
            Image.makeFromBitmap(bitmap).also { image = it }
        }
    }

    fun getShader(): Shader = synchronized(this) {
        shader ?: getImage().makeShader(
            FilterTileMode.CLAMP,
            FilterTileMode.CLAMP,
            FilterMipmap(FilterMode.LINEAR, MipmapMode.LINEAR),
            null,
        ).also { shader = it }
    }

    fun close() {
        synchronized(this) {
            shader?.close()
            image?.close()
            shader = null
            image = null
            bitmap.close()
        }
    }
}
