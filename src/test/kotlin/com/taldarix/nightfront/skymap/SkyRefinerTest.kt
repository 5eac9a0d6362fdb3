/*
 * Runs SkyRefiner.refine against a local server that serves the same bytes for every path under
 * /hips/Norder9/ and 404 elsewhere. The field below maps to level 9, and the fetched bytes arrive
 * unchanged in starMasks. With nothing matched, matchedCount is 0 and data is null.
 */
package com.taldarix.nightfront.skymap

import com.sun.net.httpserver.HttpServer
import com.taldarix.nightfront.astro.SkyPoint
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SkyRefinerTest {
    @Test
    fun `refining probes the survey tiles covering the field at the level of its scale`() {
        // Four bytes served as every tile body; the test only checks they pass through unchanged.
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 7)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val tile = exchange.requestURI.path.startsWith("/hips/Norder9/")
            // Only order-9 tile paths succeed, so a probe at any other level would find nothing.
            exchange.sendResponseHeaders(if (tile) 200 else 404, if (tile) jpeg.size.toLong() else -1)
            if (tile) exchange.responseBody.write(jpeg)
            exchange.close()
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/hips"
            val survey = HipsSurvey("T", "T", "curated", listOf(url), null, "equatorial", 3, 9, 512, "jpg", 0.5, "T", group = "g")
            val field = SnapField(SkyPoint(83.8, -5.4), 0.5, 1000, 1000, 2.0)
            val loader = HipsTileLoader(BoundedFileCache(Files.createTempDirectory("refine")))
            val result = SkyRefiner.refine(field, null, loader, survey, isCancelled = { false })
            assertEquals(9, result.level)
            assertTrue(result.starMasks.isNotEmpty() && result.starMasks.values.all { it.contentEquals(jpeg) })
            assertEquals(0, result.matchedCount)
            assertNull(result.data)

            // A galactic-frame survey gets no level for this field.
            assertNull(SkyRefiner.levelFor(survey.copy(frame = "galactic"), field))
            // A refine cancelled from the start fetches nothing, leaving starMasks empty.
            assertTrue(SkyRefiner.refine(field, null, loader, survey, isCancelled = { true }).starMasks.isEmpty())
        } finally {
            server.stop(0)
        }
    }
}
