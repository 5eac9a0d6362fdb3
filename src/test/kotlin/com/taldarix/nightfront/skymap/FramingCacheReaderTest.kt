/*
 * Writes a CacheInfo.xml into a temp folder and checks what FramingCacheReader.readCacheInfo
 * returns: a cache of tiles, NoCacheInfo for a folder with no such file, and Unreadable for a file
 * that declares a DOCTYPE.
 */
package com.taldarix.nightfront.skymap

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class FramingCacheReaderTest {
    @Test
    fun `reads the NINA framing cache as tiles`() {
        val folder = Files.createTempDirectory("Northern Sky").toFile()
        folder.resolve("CacheInfo.xml").writeText(
            """<ImageCacheInfo>
              <Image Id="1" RA="6" Dec="10" FoVW="120" FoVH="60" Rotation="5" FileName="a.jpg" Source="SKYSERVER" Name="x"/>
              <Image Id="2" RA="25" Dec="10" FoVW="120" FoVH="60" FileName="b.jpg"/>
            </ImageCacheInfo>""",
        )
        val found = assertIs<FramingCacheReader.CacheResult.CacheFound>(FramingCacheReader.readCacheInfo(folder))
        // Only the first image gives a tile; the second differs in its RA of 25 and in having no
        // Rotation, Source or Name.
        val tile = found.cache.tiles.single()
        // An RA of 6 is read as hours: 6 × 15 = 90°.
        assertEquals(90.0, tile.raDeg)
        // A FoVW of 120 becomes 2.0°, so it is read as arcminutes.
        assertEquals(2.0, tile.fovWidthDeg)
        // FileName is resolved inside the cache folder.
        assertEquals(folder.resolve("a.jpg"), tile.file)
        assertTrue(found.cache.valid)
        assertIs<FramingCacheReader.CacheResult.NoCacheInfo>(
            FramingCacheReader.readCacheInfo(Files.createTempDirectory("empty").toFile()))
        folder.resolve("CacheInfo.xml").writeText("<!DOCTYPE x []><x/>")
        assertIs<FramingCacheReader.CacheResult.Unreadable>(FramingCacheReader.readCacheInfo(folder))
    }
}
