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
        val csv = "main_id,ra,dec,otype,galdim_majaxis,B,V\n\"M  31\",10.6847,41.2687,G,\"190.5\",4.36,\n"
        val (record, request) = query(200, csv, "Barnard's Galaxy")
        assertEquals(SimbadRecord("M  31", 10.6847, 41.2687, "G", null, 4.36, 190.5), record)
        assertTrue(request!!.contains("REQUEST=doQuery") && request.contains("Barnard%27%27s"))
    }

    @Test
    fun `an error status, an HTML page or a header without rows gives no record`() {
        assertNull(query(500, "main_id,ra,dec\nx,1,2\n", "x").first)
        assertNull(query(200, "<html>maintenance</html>", "x").first)
        assertNull(query(200, "main_id,ra,dec\n", "x").first)
    }

    @Test
    fun `a mirror that answered moves to the front and one that failed to the back`() {
        val queue = MirrorQueue(listOf("a", "b", "c"))
        queue.promote("c")
        queue.demote("a")
        assertEquals(listOf("c", "b", "a"), queue.candidates())
    }
}
