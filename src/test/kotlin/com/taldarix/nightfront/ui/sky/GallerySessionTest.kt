/*
 * Walks a gallery through its open modes. OPEN on a folder without a gallery sets a status and
 * gives no session, and CREATE makes the gallery. Adding two pictures stores the one whose file
 * exists, reloading the index finds it again, and a second CREATE on the same folder sets a
 * status.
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

class GallerySessionTest {
    @Test
    fun `a picture added to a new gallery is saved, read back, and the folder is not made a gallery twice`() = runBlocking<Unit> {
        val dir = Files.createTempDirectory("sky-gallery")
        val source = dir.resolve("m42.png")
        ImageIO.write(BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", source.toFile())
        val engine = BandSwitchState(catalog = { CatalogLoader() })

        engine.openGallery(dir.resolve("gallery"), OpenMode.OPEN).join()
        assertNull(engine.session)
        assertNotNull(engine.status)

        engine.openGallery(dir.resolve("gallery"), OpenMode.CREATE).join()
        val session = assertNotNull(engine.session)
        // none.png was never written, so only M42 becomes an entry, and postMessages ends up with
        // one message.
        engine.addImages(session, listOf(PostRequest(source, "M42"), PostRequest(dir.resolve("none.png"), "Lost"))).join()
        assertEquals(1, engine.postMessages.size)
        val id = session.index.entries.single().id

        // The title is checked after reload with no index error, which shows the entry survives
        // being read back.
        session.index.reload()
        assertNull(session.index.error)
        assertEquals("M42", session.index.entry(id)?.title)
        // CREATE on a folder that already holds a gallery sets a status.
        engine.openGallery(dir.resolve("gallery"), OpenMode.CREATE).join()
        assertNotNull(engine.status)
    }
}
