/*
 * Runs StarCatalogClient against a loopback HTTP server that imitates a VizieR TSV endpoint and a
 * SIMBAD TAP endpoint, then checks both the rows the client parses and the queries it sends. The
 * @BeforeTest hook registers both handlers, starts the server on a free port and points the two
 * URL properties at it. The @AfterTest hook stops the server and puts back whatever those
 * properties held before. Every decoded request is appended to queries, which the test reads to
 * check the radius, magnitude limit and cone the client encoded.
 */
package com.taldarix.nightfront.discovery

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class StarCatalogClientTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Captured when the class is constructed, before serve overwrites them; a null value means the
     * property was unset, and stop clears it again.
     */
    private val saved = listOf("nightfront.vizier.url", "nightfront.simbad.tap.url").associateWith { System.getProperty(it) }
    private val queries = mutableListOf<String>()

    @BeforeTest
    fun serve() {
        // The variable-star table is returned only when the query names the B/vsx source; any
        // other query gets the photometry table, whose second row lacks B-V and whose third row
        // has blank Vmag and RA.
        server.createContext("/viz-bin/asu-tsv") { exchange ->
            val query = URLDecoder.decode(exchange.requestURI.rawQuery, Charsets.UTF_8)
            queries += query
            val table = if ("B/vsx" in query) {
                "Name\t_RAJ2000\t_DEJ2000\n\tdeg\tdeg\n----\t----\t----\nV0123 Ori\t83.8\t-5.4\n"
            } else {
                "Vmag\tB-V\t_RAJ2000\t_DEJ2000\nmag\tmag\tdeg\tdeg\n----\t----\t----\t----\n" +
                    "11.20\t0.65\t83.82\t-5.39\n12.10\t\t83.85\t-5.41\n\t\t\t-5.40\n"
            }
            // A length of 0 selects chunked transfer, so the body can be written without knowing
            // its size first.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(table.toByteArray()) }
        }
        server.createContext("/tap") { exchange ->
            queries += URLDecoder.decode(exchange.requestBody.readAllBytes().decodeToString(), Charsets.UTF_8)
            // The main_id carries a doubled space that comes back as "V* AB Ori". B-V is B minus
            // V, 11.9 - 11.3 = 0.6. The HD 1 row has no B.
            val csv = "main_id,ra,dec,otype,B,V\n\"V*  AB Ori\",83.81,-5.38,Or*,11.9,11.3\nHD 1,83.9,-5.5,*,,9.5\n"
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(csv.toByteArray()) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        System.setProperty("nightfront.vizier.url", base)
        System.setProperty("nightfront.simbad.tap.url", "$base/tap")
    }

    @AfterTest
    fun stop() {
        server.stop(0)
        saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }

    @Test
    fun `APASS stars, VSX variables and a SIMBAD cone are read around a position`() = runBlocking {
        val http = StarCatalogClient.createHttpClient()
        val client = StarCatalogClient(http, null)
        val stars = client.findRecords(83.82, -5.39, 0.5, 13.0)
        // Only the two rows with coordinates come back; the row with a blank RA is dropped.
        assertEquals(listOf(83.82, 83.85), stars.map { it.raDeg })
        assertEquals(CatalogStar(DetectionClassifier.formatCoordinates(83.82, -5.39), 83.82, -5.39, 11.2, 0.65, "apass9"), stars.first())
        assertEquals(null, stars.last().bMinusV)
        assertTrue(queries.first().contains("-c.rd=0.500000") && queries.first().contains("Vmag=<13.00"), queries.first())
        assertEquals(listOf(KnownVariable("V0123 Ori", 83.8, -5.4)), client.findNearby(83.82, -5.39, 0.5))
        assertEquals(emptyList(), client.findAll(83.82, -5.39, 0.5, 13.0))

        val cone = client.findBest(83.82, -5.39, 0.5, 13.0)
        // The cone search is the last request made, so queries.last() holds the ADQL with
        // coordinates and radius to six decimals.
        assertTrue(queries.last().contains("CIRCLE('ICRS', 83.820000, -5.390000, 0.500000)"), queries.last())
        assertEquals(listOf("V* AB Ori", "HD 1"), cone.stars.map { it.designation })
        assertEquals(0.6, cone.stars.first().bMinusV!!, 1e-9)
        // Only the Or* row is reported as a variable; HD 1, of type *, is not.
        assertEquals(listOf(KnownVariable("V* AB Ori", 83.81, -5.38)), cone.variables)
        http.close()
    }

    @Test
    fun `SIMBAD markup or a cut answer is refused`() {
        assertFailsWith<IllegalStateException> { StarCatalogClient.parseSimbadTable("<html>busy</html>") }
        // A header plus 20000 rows is refused just like markup, so an answer of this size is taken
        // as cut off.
        val cut = "main_id,ra,dec\n" + (1..20000).joinToString("\n") { "s$it,1,1" }
        assertFailsWith<IllegalStateException> { StarCatalogClient.parseSimbadTable(cut) }
    }
}
