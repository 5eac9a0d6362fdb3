package com.taldarix.nightfront.skymap

/**
 * Minimal grayscale float image; floats hold negative, sub-pixel DoG values that an
 * 8-bit buffer cannot. Row-major, index = y * width + x.
 */
internal class SnapImage(val width: Int, val height: Int, val pixels: FloatArray = FloatArray(width * height)) {
    init {
        // Zero-sized images are rejected, and a supplied buffer must match w × h exactly.
        require(width > 0 && height > 0 && pixels.size == width * height) { "A snap image must be w × h with w, h > 0" }
    }

    fun pixelAt(x: Int, y: Int): Float = pixels[y * width + x]
}
