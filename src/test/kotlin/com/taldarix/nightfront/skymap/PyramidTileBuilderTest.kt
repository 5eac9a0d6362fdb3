package com.taldarix.nightfront.skymap

import kotlin.test.Test
import kotlin.test.assertEquals

class PyramidTileBuilderTest {
    @Test
    fun `rows stream into box-filtered deep-zoom tiles at every level`() {
        val tiles = mutableMapOf<Triple<Int, Int, Int>, java.awt.image.BufferedImage>()
        // 5 x 3 pixels, level 0 and 1, tiles of 2 pixels; red is 10 x column, green 100 on odd rows.
        val builder = PyramidTileBuilder(5, 3, 0..1, 2) { level, col, row, tile -> tiles[Triple(level, col, row)] = tile }
        for (y in 0 until 3) builder.feedRow(IntArray(15) { i -> if (i % 3 == 0) i / 3 * 10 else if (i % 3 == 1 && y % 2 == 1) 100 else 0 })
        assertEquals(listOf(0 to 0, 0 to 1, 1 to 0, 1 to 1, 2 to 0, 2 to 1),
            tiles.keys.filter { it.first == 0 }.map { it.second to it.third }.sortedWith(compareBy({ it.first }, { it.second })))
        // The last column of level 0 is one pixel wide, the last band one row high.
        assertEquals(1 to 1, tiles.getValue(Triple(0, 2, 1)).let { it.width to it.height })
        // Level 1 is 3 x 2: its first pixel averages columns 0-1 of rows 0-1: red 5, green 50.
        val top = tiles.getValue(Triple(1, 0, 0)).getRGB(0, 0)
        assertEquals(5 to 50, (top shr 16 and 0xff) to (top shr 8 and 0xff))
        // Its last column covers only source column 4 (red 40); its last row only source row 2 (green 0).
        val corner = tiles.getValue(Triple(1, 1, 0)).getRGB(0, 1)
        assertEquals(40 to 0, (corner shr 16 and 0xff) to (corner shr 8 and 0xff))
    }
}
