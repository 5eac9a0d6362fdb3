/*
 * Runs VizierStarCatalog against a local server with two mirror paths: /busy answers with an HTML
 * page and /good with a tab-separated star table. The test checks that coneSearch falls through to
 * the next mirror, puts the mirror that answered first for later queries, serves a nearby repeat
 * cone from BoundedFileCache without a request, and refuses a 5° radius as too wide.
 */
package com.taldarix.nightfront.skymap

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class VizierStarCatalogTest {
    @Test
    fun `a Gaia cone comes from the first mirror with a star table, then from the cache`() {
        // Three header lines of names, units and dashes come before three rows, and the last row
        // has a non-numeric Dec, so only two stars count.
        val table = "#Title: Gaia DR3\nRA_ICRS\tDE_ICRS\tGmag\ndeg\tdeg\tmag\n-------\t-------\t----\n" +
            "83.80\t-5.40\t9.5\n83.90\t-5.30\t12.1\n84.00\tx\t11.0\n"
        val asked = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            asked += exchange.requestURI.path
            val body = if (exchange.requestURI.path.startsWith("/good/")) table else "<html>busy</html>"
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val catalog = VizierStarCatalog(BoundedFileCache(Files.createTempDirectory("cones")), TileFetcher()::fetch,
                NetworkGate(), mirrors = listOf("$base/busy", "$base/good"))
            val first = assertIs<ConeResult.Loaded>(catalog.coneSearch(83.85, -5.35, 0.3))
            assertEquals(2, first.table.starCount)
            assertEquals(listOf("/busy/viz-bin/asu-tsv", "/good/viz-bin/asu-tsv"), asked)
            // The good mirror now goes first, and the same cone is read from the cache.
            assertEquals(2, assertIs<ConeResult.Loaded>(catalog.coneSearch(83.851, -5.349, 0.3)).table.starCount)
            assertEquals(2, asked.size)
            assertIs<ConeResult.Loaded>(catalog.coneSearch(10.0, 10.0, 0.3))
            // A new cone goes straight to the good mirror, and no request reaches /busy.
            assertEquals("/good/viz-bin/asu-tsv", asked[2])

            val refused = assertIs<ConeResult.Unavailable>(catalog.coneSearch(0.0, 0.0, 5.0))
            assertTrue("too wide" in refused.detail)
        } finally {
            server.stop(0)
        }
    }
}
