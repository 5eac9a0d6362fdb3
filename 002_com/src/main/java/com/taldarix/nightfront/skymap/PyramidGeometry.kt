package com.taldarix.nightfront.skymap

import kotlin.math.floor
import kotlin.math.ln

/** Every size the pyramid needs, derived from the original and copy sizes and the tile size. */
class PyramidGeometry(
    val originalWidth: Int,
    val originalHeight: Int,
    val copyWidth: Int,
    val copyHeight: Int,
    /** The tile edge in level pixels. */
    val tileSizePx: Int = 512,
) {
    init {
        require(originalWidth > 0 && originalHeight > 0 && copyWidth > 0 && copyHeight > 0) {
            "Sizes must be positive"
        }
        require(tileSizePx > 0) { "Tile size must be positive" }
    }

    /**
     * The number of levels: level L tiles a factor-2^L downsample of the ORIGINAL,
     * and only levels larger than the copy's longest side count.
     */
    val levels: Int = run {
        val longestCopySide = maxOf(copyWidth, copyHeight)
        var level = 0
        // The cap of 31 keeps `1 shl level` a positive Int. With original 4000×3000 and copy
        // 1000×750, level 0 is 4000 and level 1 is 2000, but level 2 is 1000, not larger, so
        // levels = 2.
        while (level < 31 && maxOf(levelWidth(level), levelHeight(level)) > longestCopySide) {
            level++
        }
        level
    }

    fun hasLevels(): Boolean = levels > 0

    fun levelWidth(level: Int): Int = CeilDivider.divideRoundUp(originalWidth, 1 shl level)

    fun levelHeight(level: Int): Int = CeilDivider.divideRoundUp(originalHeight, 1 shl level)

    fun tileCols(level: Int): Int = CeilDivider.divideRoundUp(levelWidth(level), tileSizePx)

    fun tileRows(level: Int): Int = CeilDivider.divideRoundUp(levelHeight(level), tileSizePx)

    /** The pixel size of [tile]'s slice at its level (edge tiles are short). Throws if absent. */
    fun tileSizeOf(tile: TileId): Pair<Int, Int> {
        require(containsTile(tile)) { "$tile is outside the pyramid" }
        // Edge tiles are short: a level width of 1000 with 512-px tiles gives column 1 a width of
        // 1000 − 512 = 488.
        val width = minOf(tileSizePx, levelWidth(tile.level) - (tile.column * tileSizePx))
        val height = minOf(tileSizePx, levelHeight(tile.level) - (tile.row * tileSizePx))
        return width to height
    }

    fun containsTile(tile: TileId): Boolean =
        tile.level in 0 until levels &&
            tile.column in 0 until tileCols(tile.level) &&
            tile.row in 0 until tileRows(tile.level)

    /** Every tile of every level. */
    fun totalTileCount(): Int {
        var total = 0
        for (level in 0 until levels) total += tileCols(level) * tileRows(level)
        return total
    }

    /** Integer ceiling division, widened to Long so the sum cannot overflow. */
    private companion object CeilDivider {
        /**
         * For example, divideRoundUp(1000, 512) = (1000 + 511) / 512 = 2.
         */
        fun divideRoundUp(a: Int, b: Int): Int = ((a.toLong() + b - 1) / b).toInt()
    }

    /**
     * The level a view of [scale] (screen px per ORIGINAL pixel) should draw
     * from: floor(log2(1 / scale)), clamped to the existing levels.
     * `null` when there are no levels, [scale] is not positive, or one copy
     * pixel covers at most one screen pixel.
     */
    fun levelForScale(scale: Double): Int? {
        if (!hasLevels() || scale <= 0.0) return null
        val screenPixelsPerCopyPixel = scale * originalWidth / copyWidth
        // With original 4000 and copy 1000 wide, scale 0.25 gives 1.0, so this returns null.
        if (screenPixelsPerCopyPixel <= 1.0) return null
        val deepest = floor(ln(1.0 / scale) / ln(2.0))
        // Scale 0.5 gives floor(log2 2) = 1. Scales above 1 give negative levels, which are
        // clamped to 0.
        return deepest.toInt().coerceIn(0, levels - 1)
    }

    /**
     * The tile ids of [level] covering the ORIGINAL-pixel rectangle [left]..[right] ×
     * [top]..[bottom] (coordinates may be negative or past the edge; both are
     * clipped to the image).
     */
    fun tilesCovering(
        level: Int,
        left: Double,
        top: Double,
        right: Double,
        bottom: Double,
    ): List<TileId> {
        require(level in 0 until levels) { "Level $level is not in the pyramid" }
        // This is a Long, so shifting the tile size by a deep level cannot overflow Int.
        val span = tileSizePx.toLong() shl level   // original px per tile edge at this level
        val firstCol = maxOf(0, floor(maxOf(0.0, left) / span).toInt())
        val firstRow = maxOf(0, floor(maxOf(0.0, top) / span).toInt())
        // The 1e-9 keeps a right edge lying exactly on a boundary out of the next tile: right 1024
        // with span 1024 gives column 0.
        val lastCol = minOf(tileCols(level) - 1,
            floor((minOf(right, originalWidth.toDouble()) - 1e-9) / span).toInt())
        val lastRow = minOf(tileRows(level) - 1,
            floor((minOf(bottom, originalHeight.toDouble()) - 1e-9) / span).toInt())
        if (lastCol < firstCol || lastRow < firstRow) return emptyList()
        return buildList {
            for (row in firstRow..lastRow) {
                for (col in firstCol..lastCol) add(TileId(level, col, row))
            }
        }
    }

    /**
     * The ORIGINAL-pixel rectangle a [tile] covers — `{x, y, width, height}` in
     * original pixels, clipped to the image.
     */
    fun tileBounds(tile: TileId): IntArray {
        val (tileW, tileH) = tileSizeOf(tile)
        val span = 1 shl tile.level
        val x = tile.column * tileSizePx * span
        val y = tile.row * tileSizePx * span
        // The extent is clipped because level sizes round up: width 1001 at level 1 is 501, and
        // 501 × 2 = 1002 exceeds 1001.
        return intArrayOf(
            x,
            y,
            minOf(tileW * span, originalWidth - x),
            minOf(tileH * span, originalHeight - y),
        )
    }
}
