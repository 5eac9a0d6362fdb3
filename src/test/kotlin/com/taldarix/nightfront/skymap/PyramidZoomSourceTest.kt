/*
 * Builds a deep-zoom pyramid from a 1200 by 800 original through PyramidZoomSource backed by a
 * PyramidCache. canDeepZoom already holds before any tiles exist, while covers becomes true only
 * after prepare has built them and set the state to Ready. An original whose file is missing
 * leaves prepare reporting OriginalMissing with that path.
 */
package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class PyramidZoomSourceTest {
    @Test
    fun `an original is built into the pyramid its tiles are drawn from, and a missing one says so`() {
        val dir = Files.createTempDirectory("zoom")
        val source = dir.resolve("big.png")
        ImageIO.write(BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB), "png", source.toFile())
        // The link records the original's path, byte size, its 1200 by 800 pixel size and a
        // 64-character string. The entry itself is listed as only 300 by 200.
        val link = OriginalLink(source.toString(), Files.size(source), "2024-01-01T00:00:00Z", 1200, 800, "a".repeat(64))
        val entry = GalleryEntry(UUID.randomUUID().toString(), "Big", 300, 200, original = link)
        val zoom = PyramidZoomSource(PyramidCache(dir.resolve("cache")))
        assertTrue(zoom.canDeepZoom(entry))
        assertFalse(zoom.covers(entry))

        zoom.prepare(entry)
        assertEquals(TileBuildState.Ready, zoom.buildState(entry.id))
        assertTrue(zoom.covers(entry))
        // Level 1 is 600 × 400: its second column is 88 pixels wide.
        val tile = ImageIO.read(assertNotNull(zoom.tilePath(entry, TileId(1, 1, 0))).toFile())
        // 600 − 512 = 88, which fits tiles 512 pixels wide; the tile spans all 400 rows of the
        // level.
        assertEquals(88 to 400, tile.width to tile.height)

        // The copy gets a fresh id so its build state is tracked apart from the first entry's.
        val lost = entry.copy(id = UUID.randomUUID().toString(), original = link.copy(path = dir.resolve("gone.png").toString()))
        zoom.prepare(lost)
        assertEquals(TileBuildState.OriginalMissing(dir.resolve("gone.png").toString()), zoom.buildState(lost.id))
    }
}
