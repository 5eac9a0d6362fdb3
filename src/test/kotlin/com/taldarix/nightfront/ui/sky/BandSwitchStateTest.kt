package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.discovery.CatalogFetcher
import com.taldarix.nightfront.discovery.CatalogLoader
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BandSwitchStateTest {
    @Test
    fun `a frame a window queued before the map started is shown once the map is ready, once`() = runBlocking<Unit> {
        val home = System.getProperty("user.home")
        // The catalog cache is read under the user's home: an empty one here.
        System.setProperty("user.home", Files.createTempDirectory("sky-home").toString())
        try {
            // The map reads only the catalog's cache; it never downloads.
            val engine = BandSwitchState(catalog = {
                CatalogLoader(object : CatalogFetcher {
                    override suspend fun fetch(progress: (Int, Int, String) -> Unit) = error("not downloaded")
                })
            })
            val shown = mutableListOf<String>()
            engine.requestFrame("tab-1") { shown += "first" }
            // A later request of the same window takes the earlier one's place.
            engine.requestFrame("tab-1") { shown += "second" }
            engine.requestFrame("tab-2") { shown += "other" }
            assertFalse(engine.ready)
            assertEquals(2, engine.pendingFrames)

            engine.start()
            assertTrue(engine.ready)
            assertNull(engine.status)
            assertEquals(2, engine.showRequested())
            assertEquals(listOf("second", "other"), shown)
            assertEquals(0, engine.showRequested())
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
