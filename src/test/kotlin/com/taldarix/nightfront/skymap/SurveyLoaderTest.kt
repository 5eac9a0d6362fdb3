/*
 * Runs SurveyLoader against a local HTTP server that answers the MocServer query path, then
 * against a port where nothing listens. The server returns two blank-line-separated records only
 * for queries naming CDS/P/Test and an empty body otherwise. The test checks that the loader keeps
 * the record whose ID matches and gathers all its service URLs, reports an unknown ID as
 * NotASurvey, and that a failed connection marks the shared NetworkGate offline so a later lookup
 * is refused with the reason offline.
 */
package com.taldarix.nightfront.skymap

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class SurveyLoaderTest {
    @Test
    fun `adds a survey by MocServer ID and reports a missing one and an unreachable server`() {
        // The first record has a different ID, so a loader that took the first record would report
        // the wrong title and URLs.
        val records = "ID = CDS/P/Other\nhips_order = 3\nhips_tile_format = jpeg\nhips_service_url = https://a.test/o\n\n" +
            "ID = CDS/P/Test\nobs_title = Test survey\nhips_order = 5\nhips_tile_format = png jpeg\n" +
            "hips_service_url = https://a.test/t\nhips_service_url_1 = http://b.test/t\n"
        val queries = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/MocServer/query") { exchange ->
            queries += exchange.requestURI.query
            val body = if ("ID=CDS/P/Test" in exchange.requestURI.query) records.toByteArray() else ByteArray(0)
            // For HttpServer a length of −1 means no body, while 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(200, body.size.toLong().takeIf { it > 0 } ?: -1)
            if (body.isNotEmpty()) exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
        try {
            val fetcher = TileFetcher()
            val gate = NetworkGate()
            val loader = SurveyLoader(fetcher, gate,
                MocQueryClient(fetcher, gate, "http://127.0.0.1:${server.address.port}/MocServer/query"))
            // Spaces around the ID are trimmed before the query is built.
            val found = assertIs<SurveyLoader.LookupOutcome.Found>(loader.resolveById(" CDS/P/Test "))
            assertEquals("Test survey", found.properties.title)
            assertEquals(listOf("https://a.test/t", "http://b.test/t"), found.properties.serviceUrls)
            assertEquals(AddedSkySurvey("CDS/P/Test", "id", "CDS/P/Test", found.survey.properties), found.survey)
            assertEquals("5", found.survey.properties["hips_order"])
            // The query asks for the full record, which the loader reads as properties.
            assertTrue(queries.first().endsWith("&get=record"))
            assertIs<SurveyLoader.LookupOutcome.NotASurvey>(loader.resolveById("CDS/P/None"))
        } finally {
            server.stop(0)
        }
        val offline = NetworkGate()
        // Nothing is expected to listen on port 1, and the 2-second connect timeout bounds the
        // wait.
        val unreachable = SurveyLoader(TileFetcher(connectTimeoutMs = 2_000), offline,
            MocQueryClient(TileFetcher(connectTimeoutMs = 2_000), offline, "http://127.0.0.1:1/MocServer/query"))
        assertIs<SurveyLoader.LookupOutcome.Unavailable>(unreachable.resolveById("CDS/P/Test"))
        assertTrue(offline.isOffline())
        // Once the gate is offline, the lookup by URL reports offline as its reason.
        assertEquals(SurveyLoader.LookupOutcome.Unavailable("offline"), unreachable.resolveByUrl("http://127.0.0.1:1/x"))
    }
}
