package com.taldarix.nightfront.skymap

import java.awt.Rectangle
import java.nio.file.Path
import kotlin.math.max
import kotlin.math.min

/**
 * A small grid of pixel values read from an image file, each the average of
 * the pixel's RGB channels, placed at an origin within the full image.
 */
class PixelWindow(
    private val originX: Int,
    private val originY: Int,
    val width: Int,
    val height: Int,
    val values: FloatArray,
) {
    init {
        require(width > 0 && height > 0 && values.size == width * height) {
            "The window's values must be width × height"
        }
    }

    /**
     * Values are row-major. x must be in 0 until width and y in 0 until height. An x past the
     * width reads the next row's value instead of throwing.
     */
    fun pixelAt(x: Int, y: Int): Float = values[y * width + x]

    /**
     * Window-local pixel (0-based, fractional) ↔ full-image pixel
     * (1-based, fractional)
     */
    fun windowToScreen(x: Double, y: Double): Pair<Double, Double> =
        originX + x + 1.0 to originY + y + 1.0

    /**
     * This is the inverse of windowToScreen. With origin (10, 20), screen (11.0, 21.0) maps to
     * window (0.0, 0.0).
     */
    fun screenToWindow(x: Double, y: Double): Pair<Double, Double> =
        x - originX - 1.0 to y - originY - 1.0

    companion object {
        /**
         * The rect `[x, y, width, height]` of the pixels within [size] of the
         * 1-based position ([screenX], [screenY]), clipped to an
         * [imageWidth] × [imageHeight] image. Null when the position isn't
         * finite or nothing of the rect is left.
         */
        fun computeWindowRect(
            screenX: Double,
            screenY: Double,
            size: Int,
            imageWidth: Int,
            imageHeight: Int,
        ): IntArray? {
            // A non-finite position has no pixel
            if (!screenX.isFinite() || !screenY.isFinite()) return null

            // The position is shifted to 0-based before rounding. A screenX of 5.6 gives centerX
            // 5, since round(4.6) is 5.
            val centerX = Math.round(screenX - 1.0).toInt()
            val centerY = Math.round(screenY - 1.0).toInt()
            // Near an edge the rect shrinks instead of shifting. With size 2 and centerX 1, minX
            // clamps to 0, so the rect is 4 wide, not 5.
            val minX = max(0, centerX - size)
            val minY = max(0, centerY - size)
            // Clamp to the image's last pixel
            val maxX = min(imageWidth - 1, centerX + size)
            val maxY = min(imageHeight - 1, centerY + size)
            if (maxX < minX || maxY < minY) return null // Entirely outside the image

            // The spans are inclusive, hence the +1. minX 3 and maxX 7 give a width of 5.
            return intArrayOf(minX, minY, maxX - minX + 1, maxY - minY + 1)
        }

        /**
         * Reads the pixels in [rect] (`x, y, width, height`) from the image at
         * [path], averaging each pixel's RGB channels. Returns null when the
         * rect is empty, the read fails, or fewer rows than the rect's height
         * arrive.
         */
        fun loadWindow(path: Path, rect: IntArray): PixelWindow? {
            // List destructuring needs at least four elements; a shorter rect throws.
            val (minX, minY, width, height) = rect.toList()
            if (width <= 0 || height <= 0) return null

            val values = FloatArray(width * height)
            val averager = RowAverager(rows = height, cols = width, values = values)
            // Any exception from opening or reading the file becomes null instead of propagating.
            val result = runCatching {
            ImageFileLoader(path).readRegion(Rectangle(minX, minY, width, height), sink = averager)
            }.getOrNull()
            // A successful read can still deliver fewer rows. Missing rows would keep their
            // initial 0.0f values.
            if (result !is ReadOutcome.Decoded || averager.rowsRead < height) return null

            return PixelWindow(minX, minY, width, height, values)
        }

        private class RowAverager(
            private val rows: Int,
            private val cols: Int,
            private val values: FloatArray,
        ) : ImageFileLoader.RowSink {
            var rowsRead = 0

            override fun reportSize(sourceWidth: Int, sourceHeight: Int, regionWidth: Int, regionHeight: Int) {
            }

            override fun acceptRow(row: Int, rgb: IntArray) {
                // Rows outside the window are dropped and are not counted in rowsRead.
                if (row !in 0 until rows) return

                for (c in 0 until cols) {
                    // rgb interleaves R, G, B for each column, so it needs at least 3 × cols
                    // entries.
                    val r = rgb[c * 3]
                    val g = rgb[c * 3 + 1]
                    val b = rgb[c * 3 + 2]
                    // Average of the three channels
                    values[row * cols + c] = (r + g + b).toFloat() / 3.0f
                }
                // This counts each in-range callback, and loadWindow compares the total with
                // height.
                rowsRead += 1
            }
        }
    }
}
