/*
 * Drives CatalogLoader end to end against a loopback server that serves a small NGC core file, a
 * header-only addendum and empty VizieR tables, then ranks what was loaded for one site and month
 * with TargetRanker. user.home is pointed at a fresh temp directory, so the cache written by
 * refreshCatalog belongs to this test alone and loadCachedCatalog must give back the same objects.
 * Each VizieR request's -source parameter is recorded so the test can count the tables that were
 * asked for. The three saved properties are put back after each test.
 */
package com.taldarix.nightfront.discovery

import com.sun.net.httpserver.HttpServer
import com.taldarix.nightfront.model.ImagingOptics
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class TargetDiscoveryTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val saved = listOf("user.home", "nightfront.openngc.url", "nightfront.vizier.url").associateWith { System.getProperty(it) }
    private val vizierSources = mutableListOf<String>()

    /**
     * Fills a 29-field semicolon row, placing name, type, RA, Dec, both axes, V magnitude and
     * surface brightness at fixed indices; every other field stays empty.
     */
    private fun ngcRow(name: String, type: String, ra: String, dec: String, major: String, minor: String, vMag: String, sb: String): String {
        val f = Array(29) { "" }
        f[0] = name; f[1] = type; f[2] = ra; f[3] = dec; f[5] = major; f[6] = minor; f[9] = vMag; f[13] = sb
        return f.joinToString(";")
    }

    @BeforeTest
    fun serve() {
        val header = "Name;Type;RA;Dec;Const;MajAx;MinAx;PosAng"
        // NGC0225, typed Dup, is expected to be dropped, and the names are expected back with the
        // padding zero removed, as in NGC 224.
        val core = listOf(
            header,
            ngcRow("NGC0224", "G", "00:42:44.35", "+41:16:08.6", "177.83", "69.66", "3.44", "13.35"),
            ngcRow("NGC0104", "GCl", "00:24:05.36", "-72:04:52.6", "50.0", "50.0", "4.09", ""),
            ngcRow("NGC0225", "Dup", "00:43:00.00", "+61:46:00.0", "", "", "", ""),
        ).joinToString("\n")
        server.createContext("/NGC.csv") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(core.toByteArray()) } }
        server.createContext("/addendum.csv") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(header.toByteArray()) } }
        server.createContext("/viz-bin/asu-tsv") { exchange ->
            vizierSources += exchange.requestURI.query.split('&').first { it.startsWith("-source=") }
            // A comment line, a header, a units row and dashes, with no data, so every VizieR
            // lookup adds nothing.
            val table = "#empty table\n_RAJ2000\t_DEJ2000\ndeg\tdeg\n--------\t--------\n"
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(table.toByteArray()) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        System.setProperty("user.home", Files.createTempDirectory("discovery").toString())
        System.setProperty("nightfront.openngc.url", base)
        System.setProperty("nightfront.vizier.url", "$base/")
    }

    @AfterTest
    fun stop() {
        server.stop(0)
        saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }

    @Test
    fun `a downloaded catalog is cached and ranked for the site, dropping what never rises`() {
        val loader = CatalogLoader(VizierCatalogLoader())
        // The progress callback is ignored.
        val fetched = runBlocking { loader.refreshCatalog { _, _, _ -> } }
        // The Dup row is gone, and the remaining objects keep the order of the file.
        assertEquals(listOf("NGC 224", "NGC 104"), fetched.objects.map { it.designation })
        assertEquals(null, fetched.storeError)
        // More requests than there are entries in catalogs: one per table, plus at least one more
        // for the planetary nebula diameters.
        assertTrue(vizierSources.size > catalogs.size, "each VizieR table and the PN diameters were asked for")
        assertEquals(fetched.objects, loader.loadCachedCatalog()?.objects)

        // At 45° N, NGC 104 near Dec -72° peaks at 90 - (45 + 72) = -27°, so it never rises, and
        // only NGC 224 can clear the 30° floor.
        val criteria = DiscoveryCriteria(
            optics = ImagingOptics.create(500.0, 6000, 4000, 3.76, 1.0, 100.0)!!,
            location = Location(45.0, 7.0, timezoneId = "Europe/Rome"),
            twilightType = TwilightType.ASTRONOMICAL,
            minAltitudeDeg = 30.0,
            horizon = null,
            from = LocalDate.of(2026, 10, 1),
            to = LocalDate.of(2026, 10, 31),
        )
        val result = TargetRanker.rank(fetched.objects, criteria)
        assertEquals(listOf("NGC 224"), result.candidates.map { it.obj.designation })
        val m31 = result.candidates.single()
        assertTrue(m31.score > 0.0 && m31.expectedClearHours >= 10.0)
        assertTrue(m31.detectability.isDetectable)
        // considered counts both loaded objects; passedEverUp counts only the one that rises.
        assertEquals(2, result.report.considered)
        assertEquals(1, result.report.passedEverUp)
    }
}
