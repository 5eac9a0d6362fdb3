/*
 * Runs a local HTTP server that answers only paths ending in /properties and points the
 * nightfront.hips.hosts system property at it. It then checks the built-in survey lists, the
 * mirror order, and HipsSourceParser building a survey from properties fetched by URL and from a
 * local folder.
 */
package com.taldarix.nightfront.skymap

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class HipsSurveysTest {
    @Test
    fun `built-in surveys and a survey added by URL and by folder`() {
        val properties = "creator_did = ivo://test/P/local\nobs_title = Local test\nhips_order = 3\n" +
            "hips_tile_format = png\nhips_frame = equatorial\nobs_copyright = CC BY-NC 4.0\n"
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path.endsWith("/properties")) properties.toByteArray() else null
            // With a 404, a length of −1 sends no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        try {
            val host = "http://127.0.0.1:${server.address.port}"
            System.setProperty("nightfront.hips.hosts", host)
            val dss = HipsSurveys.defaultSurvey
            assertEquals(listOf("$host/DSS/DSSColor"), dss.serviceUrls)
            assertTrue(HipsSurveys.surveys.all { it.isValid })
            assertEquals("galactic", HipsSurveys.getSurvey("CDS/P/Finkbeiner")?.frame)
            // The newer catalogue adds the mirrors after the configured host (read once, when the
            // catalogue is first used: another test of this run may have used it first).
            val mirrored = SurveyCatalog.getDefaultSource().serviceUrls
            assertTrue(mirrored.first().endsWith("/DSS/DSSColor"))
            // The third-last mirror is the ESA sky host.
            assertEquals("https://skies.esac.esa.int/DSSColor", mirrored[mirrored.size - 3])
            // Both catalogues list the same survey ids in the same order.
            assertEquals(HipsSurveys.surveys.map { it.id }, SurveyCatalog.catalogs.map { it.id })

            val fetched = assertIs<FetchResult.Found>(TileFetcher().fetch("${dss.serviceUrls[0]}/properties"))
            val added = assertNotNull(
                HipsSourceParser.buildSource(HipsSourceParser.parseMerged(String(fetched.bytes)), "url", "$host/x/"))
            assertEquals("Local test", added.title)
            assertEquals(3, added.maxOrder)
            // nc is set; the properties give obs_copyright as CC BY-NC 4.0.
            assertTrue(added.nc)
            // The trailing slash of "$host/x/" is dropped from the service URL.
            assertEquals("$host/x", added.serviceUrls.first())
            // A tile path gets a 404 here, reported as NotFound.
            assertIs<FetchResult.NotFound>(TileFetcher().fetch("$host/Norder3/Dir0/Npix1.png"))

            val folder = Files.createTempDirectory("hips")
            val local = assertNotNull(HipsSourceParser.buildSource(HipsSourceParser.parseMerged(properties), "folder", folder.toString()))
            // A folder source gets the id "folder:" plus its path, and is valid with no service
            // URLs.
            assertEquals("folder:$folder", local.id)
            assertTrue(local.serviceUrls.isEmpty() && local.isValid)
        } finally {
            server.stop(0)
            // The property is cleared in finally, so later tests do not see this host.
            System.clearProperty("nightfront.hips.hosts")
        }
    }
}
