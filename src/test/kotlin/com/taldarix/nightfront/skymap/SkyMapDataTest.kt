/*
 * Loads the bundled star catalog and constellation data and checks how SkyMapData.create arranges
 * them. Also checks that malformed star data and line coordinates throw IllegalArgumentException.
 */
package com.taldarix.nightfront.skymap

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class SkyMapDataTest {
    @Test
    fun `bundled star catalog and constellations load`() {
        val stars = assertNotNull(StarCatalog.loadBundled())
        assertTrue(stars.count > 20)
        // Sirius is the brightest star of the set.
        val brightest = (0 until stars.count).minBy { stars.mag[it] }
        // Lower magnitude means brighter, so minBy over mag picks the brightest index.
        assertEquals(101.287f, stars.raDeg[brightest], 0.01f)
        assertEquals(-1.46f, stars.mag[brightest], 0.001f)
        val lines = assertNotNull(ConstellationReader.loadLines())
        assertTrue(lines.any { it.abbreviation == "Ori" })
        val bounds = assertNotNull(ConstellationReader.loadBoundaries())
        // Every boundary has RA and Dec arrays of equal length with at least four vertices.
        assertTrue(bounds.all { it.raDeg.size == it.decDeg.size && it.raDeg.size >= 4 })
    }

    @Test
    fun `the map holds the stars brightest first and a named label at each figure's centre`() {
        val map = SkyMapData.create()
        val mags = assertNotNull(map.magnitudes)
        // Magnitudes never decrease along the array, so the brightest star comes first.
        assertTrue((1 until mags.size).all { mags[it - 1] <= mags[it] })
        // vertices holds three values per star.
        assertEquals(3 * mags.size, map.vertices!!.size)
        val orion = assertNotNull(map.labels).single { it.name == "Orion" }
        // Orion's label must lie within 5° of RA 84 and 10° of Dec 0.
        assertEquals(84.0, orion.raDeg, 5.0)
        assertEquals(0.0, orion.decDeg, 10.0)
        // The map keeps as many line entries as the loader returns.
        assertEquals(map.lines!!.size, ConstellationReader.loadLines()!!.size)
    }

    @Test
    fun `bad star file and odd coordinates are refused`() {
        // Bytes that do not form a valid star file are refused.
        assertFailsWith<IllegalArgumentException> { StarCatalog.read("XXXX\u0000\u0000\u0000\u0000".byteInputStream()) }
        // A line with an abbreviation and three numbers, an odd count of coordinates, is refused.
        assertFailsWith<IllegalArgumentException> { ConstellationReader.parseLines(sequenceOf("Ori 1 2 3")) }
    }
}
