/*
 * Exercises the cache and originals controls on BandSwitchState. Survey tiles and deep-zoom data
 * are written under a temporary home, then measured, trimmed to a byte cap and cleared. A gallery
 * set to keep originals archives its pending original on a background run.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.skymap.CacheRootProvider
import com.taldarix.nightfront.skymap.PostRequest
import com.taldarix.nightfront.skymap.TileCacheConfig
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class SkyPathsSectionTest {
    @Test
    fun `a lower survey cap keeps the newest tiles and is saved, and clearing deep zoom empties it`() = runBlocking {
        val home = System.getProperty("user.home")
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        try {
            // Three 100-byte tiles get modification times of 1,000,000, 2,000,000 and 3,000,000
            // ms, which makes "old" the oldest.
            val tiles = Files.createDirectories(TileCacheConfig.defaultRoot().resolve("DSS2").resolve("Norder3"))
            listOf("old", "mid", "new").forEachIndexed { i, name ->
                val file = Files.write(tiles.resolve("$name.jpg"), ByteArray(100))
                Files.setLastModifiedTime(file, FileTime.fromMillis(1_000_000L * (i + 1)))
            }
            // A deep-zoom variant folder holds a single 50-byte file.
            val variant = Files.createDirectories(
                CacheRootProvider.defaultRoot().resolve(UUID.randomUUID().toString()).resolve("a".repeat(64)),
            )
            Files.write(variant.resolve("pyramid.json"), ByteArray(50))
            val sky = BandSwitchState(catalog = { CatalogLoader() })
            // The survey cache measures 3 × 100 = 300 bytes and the deep-zoom cache 50 bytes.
            assertEquals(SkyCacheSizes(300, 50), sky.measureCaches())

            // A 250-byte cap is below 300, so only the oldest tile is removed, leaving 200 bytes.
            // The cap is also stored in the preferences.
            sky.setSurveyTileCap(250)
            assertEquals(listOf("mid.jpg", "new.jpg"), Files.list(tiles).map { it.fileName.toString() }.sorted().toList())
            assertEquals(250L, AppPreferencesStore.load().skyImagery?.tileCacheCapBytes)

            sky.clearDeepZoomTiles()
            // Clearing deep zoom removes only its 50 bytes, and the 200 bytes of survey tiles
            // remain.
            assertEquals(SkyCacheSizes(200, 0), sky.measureCaches())
        } finally {
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun `with originals kept, a backfill copies the gallery's original into its folder`() = runBlocking {
        val dir = Files.createTempDirectory("sky-gallery")
        val source = dir.resolve("m42.png")
        ImageIO.write(BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", source.toFile())
        val sky = BandSwitchState(catalog = { CatalogLoader() })
        sky.openGallery(dir.resolve("gallery"), OpenMode.EITHER).join()
        val session = assertNotNull(sky.session)
        sky.addImages(session, listOf(PostRequest(source, "M42"))).join()
        // Once originals are kept, the single added image becomes pending for the archive.
        session.index.store.setKeepOriginals(true)
        assertEquals(1, session.originals.listOriginalsToArchive().size)

        // The archive run works in the background. The loop waits up to 100 × 50 ms until nothing
        // is pending.
        assertNotNull(session.originals.startArchiveRun())
        repeat(100) { if (session.originals.listOriginalsToArchive().isNotEmpty()) Thread.sleep(50) }
        assertEquals(0, session.originals.listOriginalsToArchive().size)
        assertTrue(session.index.store.originals.sizeOfOriginals() > 0)
    }
}
