/*
 * Runs SkyHipsFetcher over a local HttpServer that answers the coverage map and the survey's
 * properties but returns 404 for every tile. The first coverage request returns null, loads in the
 * background and then fires the change callback. A survey-wide texture requested through
 * updateTiles becomes settled even though its tile never arrives.
 */
package com.taldarix.nightfront.skymap

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SkyHipsFetcherTest {
    @Test
    fun `coverage and tiles of the visible sky load in the background, and a missing tile settles`() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Port 0 picks a free port. Any path other than the two listed gets 404, and length −1
        // tells HttpExchange there is no body.
        server.createContext("/") { exchange ->
            // The coverage and the survey's properties answer; its tiles do not exist.
            val body = when (exchange.requestURI.path) {
                "/moc" -> """{"3":[7]}"""
                "/hips/properties" -> "hips_order = 9"
                else -> null
            }?.toByteArray()
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        // Each change callback puts one item here, so poll can block until background work reports
        // back.
        val changes = LinkedBlockingQueue<Unit>()
        val base = "http://127.0.0.1:${server.address.port}"
        // The coverage base URL is /moc, whose JSON lists cell 7 at order 3.
        val loader = HipsTileLoader(BoundedFileCache(Files.createTempDirectory("fetch")), baseUrl = "$base/moc")
        val fetcher = SkyHipsFetcher(loader, { _, _ -> true }, { changes.put(Unit) })
        try {
            val survey = HipsSurvey("CDS/P/T", "T", "curated", listOf("$base/hips"), null, "equatorial", 3, 9, 512, "jpg", 0.3, "T", group = "g")
            assertNull(fetcher.requestTile(survey))
            assertNotNull(changes.poll(10, TimeUnit.SECONDS))
            // Once loaded, the coverage classifies order 3, cell 7 as 2.
            assertEquals(2, assertNotNull(fetcher.requestTile(survey)).classify(3, 7))

            val allsky = HipsTexKey.forSurvey(survey.id)
            // Before updateTiles the key has never been requested, so it is not settled.
            assertFalse(fetcher.isSettled(allsky))
            fetcher.updateTiles("view", listOf(allsky), listOf(survey))
            assertNotNull(changes.poll(10, TimeUnit.SECONDS))
            // The tile's 404 still counts as settled rather than leaving the key pending.
            assertTrue(fetcher.isSettled(allsky))
        } finally {
            fetcher.close()
            server.stop(0)
        }
    }
}
