package com.taldarix.nightfront.skymap

/**
 * Mapping of texture coordinates (u, v in 0..1) onto a square of [size] at ([sx], [sy]), kept
 * [inset] away from its edges. [offU], [offV] and [scale] select the part of the texture
 * coordinates that fills the square.
 */
data class TexMap(
    val sx: Double,
    val sy: Double,
    val size: Double,
    val inset: Double = 0.0, // Margin on each side of the square.
    val offU: Double = 0.0,
    val offV: Double = 0.0,
    val scale: Double = 1.0,
) {
    /** Writes the mapped vertices of [mesh] into [xy] as x, y pairs. */
    fun fillVertices(mesh: MeshData, xy: FloatArray) {
        // With a size of 10 and an inset of 0.5, the mapped range spans 9.
        val span = size - 2.0 * inset
        for (i in 0 until mesh.vertexCount) {
            val u = offU + mesh.uCoords[i] * scale
            val v = offV + mesh.vCoords[i] * scale
            xy[2 * i] = (sx + inset + v * span).toFloat()     // x from v
            xy[2 * i + 1] = (sy + inset + u * span).toFloat() // y from u
        }
    }

    /**
     * The part of this mapping for tile [tileX], [tileY] of the 2^[level]×2^[level] grid at zoom
     * [level]; level 0 returns this.
     */
    fun subTile(level: Int, tileX: Int, tileY: Int): TexMap {
        if (level == 0) return this
        // At level 2 with a scale of 1, the factor is 0.25. Tile (3, 1) gets offU 0.75 and offV
        // 0.25. The % wraps indices outside the grid.
        val n = 1 shl level
        val factor = scale / n
        return copy(
            offU = offU + (tileX % n) * factor,
            offV = offV + (tileY % n) * factor,
            scale = factor,
        )
    }

    companion object {
        /** Mapping onto a square of [size] at the origin. */
        fun ofSize(size: Int) = TexMap(0.0, 0.0, size.toDouble())

        /** Mapping onto cell [tile] of an atlas 27 cells wide in a texture of [sizePx] pixels. */
        fun forTile(tile: Long, sizePx: Int): TexMap {
            // Cells can have fractional sizes: 1080 px gives 40 per cell. Tile 30 is column 3, row
            // 1.
            val cell = sizePx.toDouble() / 27
            val col = tile % 27
            val row = tile / 27
            return TexMap(col * cell, row * cell, cell, inset = 0.5) // Half a pixel inside the cell.
        }
    }
}
