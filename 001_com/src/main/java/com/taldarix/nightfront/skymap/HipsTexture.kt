package com.taldarix.nightfront.skymap

import javax.imageio.ImageIO
import kotlin.math.min

/**
 * A HiPS survey's tiles at one [order], keyed by NESTED pixel index and sampled bilinearly.
 */
class HipsTexture(
    private val order: Int,
    tiles: Map<Long, ShortArray>,
    private val tileWidth: Int,
) : TextureSampler {

    /** Tile pixel indices at [order], sorted ascending. */
    private val ipixes: LongArray
    private val tiles: Array<ShortArray>

    init {
        require(tileWidth >= 2) { "A tile must be at least 2 texels wide" }
        require(tiles.values.all { it.size == tileWidth * tileWidth }) {
            "Every tile must be tileWidth² texels"
        }
        // Sorted so sample() can binarySearch; tiles is filled in the same order.
        ipixes = tiles.keys.sorted().toLongArray()
        this.tiles = Array(ipixes.size) { tiles.getValue(ipixes[it]) }
    }

    /** Mean-of-channels brightness at unit vector [x, y, z], bilinear. NaN if uncovered or a hole. */
    override fun sample(x: Double, y: Double, z: Double): Float {
        val pixel = HealpixGrid.toPixelCoords(
            20, HealpixGrid.vectorToPixel(20, doubleArrayOf(x, y, z)),
        )
        // Order 20 has 2^20 = 1048576 pixels per face side, so this maps the pixel centre into
        // 0..1.
        val u = (pixel.ix + 0.5) / 1048576      // 0..1 across the face
        val v = (pixel.iy + 0.5) / 1048576
        val side = 1 shl order
        // For example, order 3 gives side 8, and u = 0.3 picks tile column 2 with fu = 0.4.
        val tx = min((u * side).toInt(), side - 1)
        val ty = min((v * side).toInt(), side - 1)
        val index = ipixes.binarySearch(HealpixGrid.encodePixel(order, tx, ty, pixel.face))
        if (index < 0) return Float.NaN                         // no tile for this pixel
        val texels = tiles[index]

        // Texel-space coordinates, texel centres at integers.
        val fu = u * side - tx
        val fv = v * side - ty
        // Clamping pins samples near the tile border to the edge texel.
        val cu = (fu * tileWidth - 0.5).coerceIn(0.0, tileWidth - 1.0)
        val cv = (fv * tileWidth - 0.5).coerceIn(0.0, tileWidth - 1.0)
        val x0 = min(cu.toInt(), tileWidth - 2)                 // keeps the 2×2 neighbourhood inside the tile
        val y0 = min(cv.toInt(), tileWidth - 2)
        val dx = (cu - x0).toFloat()
        val dy = (cv - y0).toFloat()
        val base = x0 * tileWidth + y0

        val a = texels[base].toInt()
        val b = texels[base + 1].toInt()
        val c = texels[base + tileWidth].toInt()
        val d = texels[base + tileWidth + 1].toInt()
        // Channel sums are never negative, so a negative texel is the -1 marker.
        if (a < 0 || b < 0 || c < 0 || d < 0) return Float.NaN // hole in the tile
        val mono = (a * (1 - dy) + b * dy) * (1 - dx) + (c * (1 - dy) + d * dy) * dx
        // Dividing the channel sum by three gives the mean, 0..255.
        return mono / 3f
    }

    companion object {
        /**
         * One tile image → one plane of per-texel channel sums, row-major.
         * Returns null when the bytes aren't a decodable image matching [width].
         */
        fun decodeTile(bytes: ByteArray, width: Int): ShortArray? {
            val image = runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull() ?: return null
            if (image.width != width || image.height != width) return null
            val argb = image.getRGB(0, 0, width, width, null, 0, width)
            val pixels = ShortArray(width * width)
            // Channel sums reach at most 765, so negatives stay free for this marker.
            val fillMagic = (-1).toShort()
            for (i in pixels.indices) {
                val p = argb[i]
                // Fully transparent texels are marked -1; the rest hold the sum of their three channels.
                pixels[i] = if (image.colorModel.hasAlpha() && (p ushr 24) == 0) fillMagic
                else (((p shr 16) and 0xff) + ((p shr 8) and 0xff) + (p and 0xff)).toShort()
            }
            return pixels
        }
    }
}
