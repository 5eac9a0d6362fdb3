/*
 * Checks the SIMBAD client, its resolver cache and the mirror queue. Each lookup runs against a
 * local HTTP server whose address is set through the nightfront.simbad.tap.url system property.
 * The property is cleared in a finally block so later tests do not inherit it. The server's last
 * request body shows what the client sent.
 */
package com.taldarix.nightfront.catalog

import com.taldarix.nightfront.forecast.LocalHttp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SimbadClientTest {
    private fun query(status: Int, body: String, name: String): Pair<SimbadRecord?, String?> =
        LocalHttp(status, body).use { server ->
            System.setProperty("nightfront.simbad.tap.url", server.url)
            try {
                runBlocking { SimbadClient().queryRecord(name) } to server.lastBody
            } finally {
                System.clearProperty("nightfront.simbad.tap.url")
            }
        }

    @Test
    fun `a SIMBAD lookup goes through TAP and reads the first CSV row`() {
        // The empty V field becomes null, and the quoted galdim_majaxis is read as 190.5, which is
        // the last SimbadRecord argument.
        val csv = "main_id,ra,dec,otype,galdim_majaxis,B,V\n\"M  31\",10.6847,41.2687,G,\"190.5\",4.36,\n"
        val (record, request) = query(200, csv, "Barnard's Galaxy")
        assertEquals(SimbadRecord("M  31", 10.6847, 41.2687, "G", null, 4.36, 190.5), record)
        // The apostrophe is doubled, as ADQL string literals require, and then URL-encoded as
        // %27%27.
        assertTrue(request!!.contains("REQUEST=doQuery") && request.contains("Barnard%27%27s"))
    }

    @Test
    fun `an error status, an HTML page or a header without rows gives no record`() {
        assertNull(query(500, "main_id,ra,dec\nx,1,2\n", "x").first)
        assertNull(query(200, "<html>maintenance</html>", "x").first)
        assertNull(query(200, "main_id,ra,dec\n", "x").first)
    }

    @Test
    fun `the resolver serves a repeat lookup from the file cache, under the query and the main id`() {
        val path = java.nio.file.Files.createTempDirectory("simbad").resolve("simbad_cache.json")
        val csv = "main_id,ra,dec,otype,galdim_majaxis,B,V\nNGC  224,10.6847,41.2687,G,190.5,4.36,3.44\n"
        val first = LocalHttp(200, csv).use { server ->
            System.setProperty("nightfront.simbad.tap.url", server.url)
            try {
                runBlocking { SimbadResolver(SimbadClient(), SimbadCache(path)).resolve("andromeda") }
            } finally {
                System.clearProperty("nightfront.simbad.tap.url")
            }
        }!!
        // The main id NGC  224 is split into catalog NGC and number 224, and V 3.44 becomes the
        // magnitude.
        assertEquals("NGC", first.catalog)
        assertEquals(224, first.id)
        assertEquals(3.44, first.magnitude)
        // No server now: both names come from the cache file.
        val reopened = SimbadResolver(SimbadClient(), SimbadCache(path))
        // A differently cased query and the compacted main id both resolve from the cache, so its
        // keys must match these names regardless of case and spacing.
        assertEquals(first, runBlocking { reopened.resolve("Andromeda") })
        assertEquals(first, runBlocking { reopened.resolve("ngc224") })
    }

    @Test
    fun `a mirror that answered moves to the front and one that failed to the back`() {
        val queue = MirrorQueue(listOf("a", "b", "c"))
        // promote moves c to the front and demote moves a to the back, leaving b between them.
        queue.promote("c")
        queue.demote("a")
        assertEquals(listOf("c", "b", "a"), queue.candidates())
    }
}
