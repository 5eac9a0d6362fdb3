/*
 * Exercises GalleryStore on a temp folder. It imports a generated PNG with a placement, then
 * checks the copy and thumbnail written and the link status. It reads the entry back through a
 * fresh store on the same folder and removes it. The second test checks refusals for a missing
 * file, a placement sized for another image, and a gallery.json that does not hold entries.
 */
package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class GalleryStoreTest {
    private fun picture(dir: Path, width: Int, height: Int): Path {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        // Red rises with x (for width 640, from 0 to 639 × 255 / 640 = 254) over a constant blue.
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, (x * 255 / width) shl 16 or 0x40)
        return dir.resolve("m42.png").also { ImageIO.write(image, "png", it.toFile()) }
    }

    @Test
    fun `posts a picture with its copy, thumbnail and placement, and reads it back`() {
        val dir = Files.createTempDirectory("gallery")
        val source = picture(dir, 640, 400)
        val store = GalleryStore(dir.resolve("gallery"))
        val wcs = TanWcs(83.82, -5.39, 320.5, 200.5, -1e-3, 0.0, 0.0, 1e-3, 640, 400)
        // The trailing lambda passed to importPicture is left empty.
        val posted = assertIs<Outcome.OutcomeSuccess<GalleryEntry>>(store.importPicture(
            PostRequest(source, "M42", placement = Placement(wcs, "test")), ImageFileLoader(source)) {})
        val entry = posted.value
        // The entry size is read from the picture itself.
        assertEquals(640 to 400, entry.width to entry.height)
        val thumb = ImageIO.read(assertNotNull(store.thumbPath(entry.id)).toFile())
        // A 640-wide picture gets a 320-wide thumbnail.
        assertEquals(320, thumb.width)
        assertTrue(Files.isRegularFile(store.imagePath(entry.id)!!))
        assertEquals(LinkStatus.Ok, store.linkStatus(entry))

        // A new store on the same folder sees the entry, so the import was written to disk.
        val reopened = GalleryStore(dir.resolve("gallery"))
        val read = reopened.entries().single()
        assertEquals("M42", read.title)
        // The placement's WCS survives the round trip unchanged.
        assertEquals(wcs, read.placement?.wcs)
        assertIs<Outcome.OutcomeSuccess<RemovedEntry>>(reopened.removeEntry(entry.id))
        // A third store finds nothing, so the removal was also written to disk.
        assertTrue(GalleryStore(dir.resolve("gallery")).entries().isEmpty())
    }

    @Test
    fun `refuses a missing picture, a mismatched placement and an unreadable index`() {
        val dir = Files.createTempDirectory("gallery")
        val store = GalleryStore(dir.resolve("gallery"))
        val missing = dir.resolve("none.png")
        assertIs<Outcome.Failure>(store.importPicture(PostRequest(missing, "x"), ImageFileLoader(missing)) {})
        val source = picture(dir, 64, 40)
        // This placement is for 100×100 pixels, but the picture is 64×40, so the import fails.
        val wrongGrid = TanWcs(1.0, 1.0, 1.0, 1.0, 1e-3, 0.0, 0.0, 1e-3, 100, 100)
        assertIs<Outcome.Failure>(store.importPicture(
            PostRequest(source, "x", placement = Placement(wrongGrid, "test")), ImageFileLoader(source)) {})
        // "[1, 2]" is valid JSON but not a list of entries; the store reports a load error and
        // refuses changes.
        Files.writeString(Files.createDirectories(dir.resolve("gallery")).resolve("gallery.json"), "[1, 2]")
        val broken = GalleryStore(dir.resolve("gallery"))
        assertNotNull(broken.loadError())
        assertIs<Outcome.Failure>(broken.setKeepOriginals(true))
    }
}
