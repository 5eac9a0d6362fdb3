package com.taldarix.nightfront.ninalog

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MoonTableTest {
    private fun build(cells: List<List<Double?>>) =
        MoonTableBuild(AltitudeSite("s", "Home", 45.0, 7.0), "home", listOf("L"), 30.0, 0.7, 3, cells, cells, cells)

    @Test
    fun `a moon table from a fitted scale asks more separation near full Moon and reads back as the avoidance table`() {
        val grid = MoonReportBuilder.moonGrid(1e-4, 30.0, 0.7)
        assertEquals(30 to listOf(5), grid.size to grid.map { it.size }.distinct())
        // A Moon below the horizon needs no separation at any age.
        assertEquals(listOf(0.0), grid.map { it[0] }.distinct())
        assertTrue(grid[14][4]!! > grid[7][4]!! && grid[7][4]!! > grid[0][4]!!)
        val table = build(grid).toModel()
        assertEquals(grid[14][3], table.lookup(14.5, 40.0))
        assertEquals(maxOf(grid[13][3]!!, grid[14][3]!!), table.lookup(14.2, 40.0))

        // A brighter response leaves full-Moon cells no separation can meet: they read as infinite.
        val bright = MoonReportBuilder.moonGrid(3e-4, 30.0, 0.7)
        assertEquals(null, bright[14][4])
        assertEquals(Double.POSITIVE_INFINITY, build(bright).toModel().lookup(14.5, 60.0))
        assertEquals(1, build(bright).nullCells.coerceAtMost(1))
    }
}
