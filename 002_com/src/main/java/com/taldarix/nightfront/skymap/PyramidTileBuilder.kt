package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt

/**
 * Streaming box-filter pyramid: source rows are fed one at a time, and each requested level's
 * tiles are handed to [onTile] as soon as their band of rows is complete. Peak memory is the
 * per-level row buffers and accumulators plus one band of reduced rows per requested level.
 */
class PyramidTileBuilder(
    private val width: Int,
    private val height: Int,
    private val levels: IntRange,
    private val tileSizePx: Int,
    private val onTile: (level: Int, col: Int, row: Int, tile: BufferedImage) -> Unit,
) {
    private val maxLevel = levels.last

    /**
     * This is the ceiling of width / 2^l. Width 1001 at level 3 gives 126 columns, and the last
     * covers one source column.
     */
    private val levelWidths = IntArray(maxLevel + 1) { l ->
        ((width.toLong() + (1L shl l) - 1) shr l).toInt()
    }
    private val levelHeights = IntArray(maxLevel + 1) { l ->
        ((height.toLong() + (1L shl l) - 1) shr l).toInt()
    }

    private var rowsFed = 0

    // Per-level horizontal sums of the current source row, three channels per pixel.
    private val rowBuffers = Array(maxLevel + 1) { l -> LongArray(levelWidths[l] * 3) }

    // Vertical running sums, one per requested level only.
    private val accumulators = Array(maxLevel + 1) { l ->
        if (l in levels) LongArray(levelWidths[l] * 3) else LongArray(0)
    }
    private val rowCounts = IntArray(maxLevel + 1)

    // Reduced rows of the band being written, one buffer per requested level.
    private val tileData = Array(maxLevel + 1) { l ->
        if (l in levels) IntArray(levelWidths[l] * tileSizePx) else IntArray(0)
    }
    private val tilesEmitted = IntArray(maxLevel + 1)

    init {
        require(width > 0 && height > 0 && tileSizePx > 0) { "Sizes must be positive" }
        // Capping at 30 keeps 1 shl l a positive Int.
        require(!levels.isEmpty() && levels.first >= 0 && maxLevel <= 30) {
            "Levels must be within 0..30"
        }
    }

    /** Feeds the next source row: three channel values per pixel, left to right. */
    fun feedRow(row: IntArray) {
        // Feeding past height throws. Each row must hold at least width * 3 values.
        check(rowsFed < height) { "All $height rows were already fed" }
        val y = rowsFed++
        val base = rowBuffers[0]
        for (x in 0 until width * 3) base[x] = row[x].toLong()
        // Every level up to maxLevel is summed, requested or not, because each one halves the
        // level below.
        for (l in 1..maxLevel) {
            val prev = rowBuffers[l - 1]
            val cur = rowBuffers[l]
            val pw = levelWidths[l - 1]
            val cw = levelWidths[l]
            for (c in 0 until cw) {
                val sx = c * 2
                for (k in 0..2) {
                    // An odd trailing column has no partner, so it carries one pixel's sum.
                    cur[c * 3 + k] = prev[sx * 3 + k] + if (sx + 1 < pw) prev[(sx + 1) * 3 + k] else 0L
                }
            }
        }
        for (l in levels) {
            val acc = accumulators[l]
            val buf = rowBuffers[l]
            for (j in acc.indices) acc[j] += buf[j]
            // This counts source rows in the band, which can be fewer than 2^l at the bottom edge.
            rowCounts[l]++
            if ((y + 1) % (1 shl l) == 0 || y == height - 1) reduceLevel(l)
        }
    }

    private fun reduceLevel(l: Int) {
        val s = 1 shl l
        val acc = accumulators[l]
        val w = levelWidths[l]
        val count = rowCounts[l].toLong()
        val out = tileData[l]
        // The offset lands inside the single band of tileSizePx reduced rows kept per level.
        val rowBase = (tilesEmitted[l] % tileSizePx) * w
        for (x in 0 until w) {
            // Outer tail rows/columns cover fewer source pixels, and so carry fewer samples.
            val n = count * minOf(s, width - x * s)
            var packed = 0
            for (k in 0..2) {
                // This rounds half up: a sum of 5 over 2 samples gives (10 + 2) / 4 = 3.
                val v = ((2 * acc[x * 3 + k] + n) / (2 * n)).toInt().coerceIn(0, 255)
                packed = (packed shl 8) or v
            }
            out[rowBase + x] = packed
        }
        acc.fill(0L)
        rowCounts[l] = 0
        tilesEmitted[l]++
        if (tilesEmitted[l] % tileSizePx == 0 || tilesEmitted[l] == levelHeights[l]) {
            emitTiles(l)
        }
    }

    private fun emitTiles(l: Int) {
        val w = levelWidths[l]
        // The last band can be short. With 600 reduced rows and tileSizePx 256, it is tile row 2
        // holding 88 rows.
        val bandRows = (tilesEmitted[l] - 1) % tileSizePx + 1
        val row = (tilesEmitted[l] - 1) / tileSizePx
        val data = tileData[l]
        var col = 0
        var x0 = 0
        while (x0 < w) {
            // The rightmost tile is narrower when the level width is not a multiple of tileSizePx.
            val tileWidth = minOf(tileSizePx, w - x0)
            val tile = BufferedImage(tileWidth, bandRows, BufferedImage.TYPE_INT_RGB)
            val pixels = (tile.raster.dataBuffer as DataBufferInt).data
            for (y in 0 until bandRows) {
                System.arraycopy(data, y * w + x0, pixels, y * tileWidth, tileWidth)
            }
            onTile(l, col, row, tile)
            col++
            x0 += tileSizePx
        }
    }

    /**
     * By this point every requested level's final band has been emitted.
     */
    val isComplete: Boolean get() = rowsFed == height
}
