/*
 * Serves tiles from a local HTTP server and records each path asked for. Its /good/ path has one
 * tile, its /html/ path answers every request with an HTML page, and all other paths get 404.
 * HipsTileCache over a BoundedFileCache is checked for mirror fallback, caching of found and
 * missing tiles, no caching of bad answers, and reading from a local folder survey. The second
 * test checks the BoundedFileCache size cap and its missing markers.
 */
package com.taldarix.nightfront.skymap

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs

class HipsTileCacheTest {
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 1, 2, 3)

    /**
     * Only the mirror URLs and the local folder vary between the surveys built here.
     */
    private fun survey(urls: List<String>, folder: String? = null) = HipsSurvey(
        "CDS/P/Test", "Test", "curated", urls, folder, "equatorial", 3, 9, 512, "jpg", 1.0, "CDS", group = "visible",
    )

    @Test
    fun `tiles are fetched once from the first mirror that has them, then served from the cache`() {
        val asked = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            asked += path
            val body = when {
                // Under /good/ only pixel 5 exists; other tiles there get a 404.
                path.startsWith("/good/") && path.endsWith("Npix5.jpg") -> jpeg
                path.startsWith("/html/") -> "<html>sign in</html>".toByteArray()
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val cache = HipsTileCache(BoundedFileCache(Files.createTempDirectory("tiles")))
            val remote = survey(listOf("$base/html", "$base/good"))
            // The sign-in page of the first mirror is not an image: the second mirror answers.
            assertContentEquals(jpeg, assertIs<TileResult.Loaded>(cache.loadTile(remote, 3, 5)).bytes)
            assertContentEquals(jpeg, assertIs<TileResult.Loaded>(cache.loadTile(remote, 3, 5)).bytes)
            // The second load made no requests; only the two from the first load were recorded.
            assertEquals(listOf("/html/Norder3/Dir0/Npix5.jpg", "/good/Norder3/Dir0/Npix5.jpg"), asked)
            // The HTML answer counts as one bad response.
            assertEquals(1, cache.badResponseCount)

            // A 404 is recorded, so the tile is not asked for again.
            asked.clear()
            assertEquals(TileResult.Missing, cache.loadTile(survey(listOf("$base/good")), 4, 12345))
            assertEquals(TileResult.Missing, cache.loadTile(survey(listOf("$base/good")), 4, 12345))
            // Pixel 12345 sits in Dir10000 (12345 / 10000 = 1, × 10000), and the second load asks
            // nothing.
            assertEquals(listOf("/good/Norder4/Dir10000/Npix12345.jpg"), asked)

            // Only wrong answers: nothing is cached and the next load asks again.
            asked.clear()
            assertIs<TileResult.Error>(cache.loadAllsky(survey(listOf("$base/html"))))
            assertIs<TileResult.Error>(cache.loadAllsky(survey(listOf("$base/html"))))
            // Each allsky load asks once, because the bad answer was not cached.
            assertEquals(2, asked.size)
        } finally {
            server.stop(0)
        }

        val folder = Files.createTempDirectory("local")
        Files.createDirectories(folder.resolve("Norder3/Dir0"))
        // The local survey uses the same Norder/Dir/Npix layout as the remote path.
        Files.write(folder.resolve("Norder3/Dir0/Npix7.jpg"), jpeg)
        val local = survey(emptyList(), folder.toString())
        val cache = HipsTileCache(BoundedFileCache(Files.createTempDirectory("tiles")))
        assertIs<TileResult.Loaded>(cache.loadTile(local, 3, 7))
        // A pixel with no file in the folder is Missing.
        assertEquals(TileResult.Missing, cache.loadTile(local, 3, 8))
    }

    @Test
    fun `the file cache keeps under its cap by dropping the oldest files`() {
        // With a 10-byte cap, two 6-byte files do not fit together, so the older one is dropped.
        val cache = BoundedFileCache(Files.createTempDirectory("bounded"), capBytes = 10)
        cache.write("a", "one", ByteArray(6))
        // The pause makes the two files' times differ, so "one" is the older.
        Thread.sleep(20)
        cache.write("a", "two", ByteArray(6))
        assertEquals(null, cache.read("a", "one"))
        assertIs<SipData.Present>(cache.read("a", "two"))
        // markMissing makes read return SipData.Absent, which differs from null for a key never
        // written.
        cache.markMissing("b", "Norder3/x")
        assertEquals(SipData.Absent, cache.read("b", "Norder3/x"))
        // remove clears the marker, so read returns null again.
        cache.remove("b", "Norder3/x")
        assertEquals(null, cache.read("b", "Norder3/x"))
    }
}
