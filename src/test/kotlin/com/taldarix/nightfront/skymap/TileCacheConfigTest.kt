package com.taldarix.nightfront.skymap

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class TileCacheConfigTest {
    @Test
    fun `survey tiles are served from the configured folder and the oldest go past its cap`() {
        val asked = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            asked += exchange.requestURI.path
            val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 1, 2, 3)
            exchange.sendResponseHeaders(200, jpeg.size.toLong())
            exchange.responseBody.write(jpeg)
            exchange.close()
        }
        server.start()
        try {
            val survey = HipsSurvey("CDS/P/Test", "Test", "curated", listOf("http://127.0.0.1:${server.address.port}/hips"),
                null, "equatorial", 3, 9, 512, "jpg", 1.0, "CDS", group = "visible")
            val root = Files.createTempDirectory("tiles")
            val loader = HipsTileLoader(TileCacheConfig(root, capBytes = 10))
            assertIs<TileFetchResult.Present>(loader.loadTile(survey, 3, 5))
            assertIs<TileFetchResult.Present>(loader.loadTile(survey, 3, 5))
            assertEquals(listOf("/hips/Norder3/Dir0/Npix5.jpg"), asked)
            assertEquals(true, Files.exists(root.resolve("CDS%2FP%2FTest/Norder3/Dir0/Npix5.jpg")))

            // Two 6-byte tiles do not fit under 10 bytes: the older one goes and is fetched again.
            Thread.sleep(20)
            assertIs<TileFetchResult.Present>(loader.loadTile(survey, 3, 7))
            assertIs<TileFetchResult.Present>(loader.loadTile(survey, 3, 5))
            assertEquals(listOf("/hips/Norder3/Dir0/Npix5.jpg", "/hips/Norder3/Dir0/Npix7.jpg", "/hips/Norder3/Dir0/Npix5.jpg"), asked)
        } finally {
            server.stop(0)
        }
    }
}
