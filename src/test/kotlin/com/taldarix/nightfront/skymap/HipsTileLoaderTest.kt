/*
 * Drives HipsTileLoader against a local server where /down/ always fails with 500, /good/ has one
 * tile and a properties file, /moc returns a small coverage map, and every other path gets 404. A
 * clock lambda reading the variable now lets the test move time past a mirror's backoff without
 * waiting. The recorded paths show which mirrors and which properties files each load touches.
 */
package com.taldarix.nightfront.skymap

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class HipsTileLoaderTest {
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 1, 2)

    private fun survey(urls: List<String>, skyFraction: Double = 0.5) = HipsSurvey(
        "CDS/P/Test", "Test", "curated", urls, null, "equatorial", 3, 9, 512, "jpg", skyFraction, "CDS", group = "visible",
    )

    @Test
    fun `a failing mirror is backed off and probed again later, 404s are trusted while the server answers`() {
        val asked = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            asked += path
            val (code, body) = when {
                path.startsWith("/down/") -> 500 to null
                path == "/good/Norder3/Dir0/Npix5.jpg" -> 200 to jpeg
                path == "/good/properties" -> 200 to "hips_order = 9\n".toByteArray()
                path == "/moc" -> 200 to """{"7":[1,2]}""".toByteArray()
                else -> 404 to null
            }
            exchange.sendResponseHeaders(code, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            var now = 1_000_000L
            // The MOC is fetched from baseUrl, which points at /moc.
            val loader = HipsTileLoader(BoundedFileCache(Files.createTempDirectory("hips")), baseUrl = "$base/moc", clock = { now })
            val remote = survey(listOf("$base/down", "$base/good"))

            assertIs<TileFetchResult.Present>(loader.loadTile(remote, 3, 5))
            // /down fails, /good serves the tile, and then /down/properties is asked for.
            assertEquals(listOf("/down/Norder3/Dir0/Npix5.jpg", "/good/Norder3/Dir0/Npix5.jpg", "/down/properties"), asked)
            asked.clear()
            assertIs<TileFetchResult.Present>(loader.loadTile(remote, 3, 5))
            // The same tile again makes no request.
            assertEquals(emptyList(), asked)

            // The failed mirror is skipped during its minute of backoff; the 404 is trusted since
            // the server's properties answer.
            assertEquals(TileFetchResult.Absent, loader.loadTile(remote, 3, 6))
            // /down is skipped; after the 404 from /good, its properties file is asked for.
            assertEquals(listOf("/good/Norder3/Dir0/Npix6.jpg", "/good/properties"), asked)
            asked.clear()
            // 61 s moves the clock past the one-minute backoff.
            now += 61_000
            assertEquals(TileFetchResult.Absent, loader.loadTile(remote, 3, 7))
            // /down is tried again, and this time no properties file is asked for.
            assertEquals(listOf("/down/Norder3/Dir0/Npix7.jpg", "/good/Norder3/Dir0/Npix7.jpg"), asked)

            asked.clear()
            val moc = assertIs<FrameLookup.Found>(loader.fetchMoc(remote)).frame
            // Cell 1 at order 7, listed in the map, classifies as 2; cell 3, not listed, as 0.
            assertEquals(2, moc.classify(7, 1))
            assertEquals(0, moc.classify(7, 3))
            // A survey with a sky fraction of 1.0 gets FrameLookup.None and makes no request, so
            // only one /moc request is recorded.
            assertEquals(FrameLookup.None, loader.fetchMoc(survey(listOf("$base/good"), skyFraction = 1.0)))
            assertEquals(listOf("/moc"), asked)
        } finally {
            server.stop(0)
        }
    }
}
