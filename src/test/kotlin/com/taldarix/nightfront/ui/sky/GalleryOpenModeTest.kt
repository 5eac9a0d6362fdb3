/*
 * Opens the same folder twice with OpenMode.EITHER. The first engine finds no gallery there,
 * starts one and adds a picture. A second engine then opens that gallery and sees the picture's
 * entry.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.skymap.PostRequest
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class GalleryOpenModeTest {
    @Test
    fun `a folder chosen in the settings starts a gallery when it holds none and opens the one it holds`() = runBlocking<Unit> {
        val dir = Files.createTempDirectory("sky-either")
        val source = dir.resolve("m31.png")
        // A blank 32×20 PNG is enough to serve as a picture.
        ImageIO.write(BufferedImage(32, 20, BufferedImage.TYPE_INT_RGB), "png", source.toFile())
        val first = BandSwitchState(catalog = { CatalogLoader() })
        // join waits for the open to finish before status and session are read. The status must
        // stay null.
        first.openGallery(dir, OpenMode.EITHER).join()
        assertNull(first.status)
        first.addImages(assertNotNull(first.session), listOf(PostRequest(source, "M31"))).join()

        // The fresh engine shares no state with the first, so it can only see the entry through
        // what was written to the folder.
        val second = BandSwitchState(catalog = { CatalogLoader() })
        second.openGallery(dir, OpenMode.EITHER).join()
        assertNull(second.status)
        assertEquals("M31", assertNotNull(second.session).index.entries.single().title)
    }
}
