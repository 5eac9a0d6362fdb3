/*
 * Checks comet lookup and refresh against a local HTTP server that serves fixed SBDB and Horizons
 * replies. The system properties nightfront.jpl.url and nightfront.horizons.url point the app at
 * that server for the length of one test. In the first test, the added target's elements carry the
 * Horizons row's epoch 2460650.5 rather than the SBDB orbit's 2460600.5. In the second, a refresh
 * replaces a target's elements and keeps its note.
 */
package com.taldarix.nightfront.ui

import com.sun.net.httpserver.HttpServer
import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.MotionConfig
import com.taldarix.nightfront.app.OrbitalElementsConfig
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.mosaic.createSession
import java.net.InetSocketAddress
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class CometLookupTest {
    private val sbdb = """{"object":{"kind":"cn","des":"12P","prefix":"P","fullname":"12P/Pons-Brooks","spkid":"1000110"},
        "orbit":{"epoch":"2460600.5","orbit_id":"K232/5","elements":[{"name":"e","value":"0.9546"},{"name":"q","value":"0.7807"},
        {"name":"i","value":"74.19"},{"name":"om","value":"255.86"},{"name":"w","value":"198.99"},{"name":"tp","value":"2460421.6"}]},
        "phys_par":[{"name":"M1","value":"5.0"},{"name":"K1","value":"10.0"}]}"""
    /**
     * ${'$'} writes a literal dollar sign in the raw string, which gives the $$SOE and $$EOE
     * markers around one row of elements.
     */
    private val horizons = """{"result":"Target body name: 12P/Pons-Brooks {source: JPL#K232/5}\nReference frame : Ecliptic of J2000.0\nCenter body name: Sun (10)\n${'$'}${'$'}SOE\n2460650.5, A.D. 2024-Dec-06, 9.55E-01, 7.81E-01, 7.42E+01, 2.56E+02, 1.99E+02, 2460421.6, 1.3E-02, 3.0, 160.0, 17.2, 33.6, 26000.0,\n${'$'}${'$'}EOE\n"}"""

    /** Runs [block] with SBDB and Horizons answered from this machine. */
    private fun withJpl(block: suspend kotlinx.coroutines.CoroutineScope.() -> Unit) {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every request to either path gets a 200 with the fixed body, whatever its query.
            for ((path, body) in listOf("/sbdb.api" to sbdb, "/api/horizons.api" to horizons)) createContext(path) { ex ->
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val host = "http://127.0.0.1:${server.address.port}"
        System.setProperty("nightfront.jpl.url", host)
        System.setProperty("nightfront.horizons.url", host)
        try {
            runBlocking { block() }
        } finally {
            // The properties are cleared and the server is stopped even when a test fails, so no
            // later test sees them.
            System.clearProperty("nightfront.jpl.url")
            System.clearProperty("nightfront.horizons.url")
            server.stop(0)
        }
    }

    @Test
    fun `a comet looked up by designation is added as a target with its elements, once`() = withJpl {
        val model = createSession().model
        model.edit { it.copy(location = LocationConfig(45.0, 7.0)) }
        // The fixed clock matches the date of the Horizons row.
        val lookup = TargetLookupModel(model, this, clock = { Instant.parse("2024-12-06T12:00:00Z") })
        lookup.query = "12P"
        lookup.search()!!.join()
        // search returns once the lookup has started. The lookup stays busy until the answers
        // arrive, so the test polls it for up to a minute.
        withTimeout(60_000) { while (lookup.busy) delay(50) }
        assertEquals("12P/Pons-Brooks", lookup.foundTarget?.fullName)
        lookup.note = "outburst"
        assertTrue(lookup.add())
        val added = model.targets.single()
        // The slash in the full name becomes a space.
        assertEquals("12P Pons-Brooks", added.name)
        assertEquals("jpl-horizons", added.motion?.source)
        assertEquals(2460650.5, added.motion?.elements?.epochJdTdb)
        assertEquals("outburst", added.motion?.note)
        // Adding the same comet a second time is refused and leaves one target.
        assertFalse(lookup.add())
        assertEquals(1, model.targets.size)
    }

    @Test
    fun `Refresh gives a comet target new elements and keeps its note`() = withJpl {
        val model = createSession().model
        val old = MotionConfig(kind = "comet", designation = "12P", elements = OrbitalElementsConfig(epochJdTdb = 2460000.5, orbitId = "K232/5"), note = "outburst")
        model.edit { it.copy(targets = listOf(TargetConfig(name = "12P", targetId = "c", motion = old))) }
        val form = BookingForm(DeepSkyObject("SBDB", 0, "12P", 10.0, 20.0, "comet", null, null), "12P", "c").also { it.motion = old }
        model.refreshTarget(form)!!.join()
        assertEquals(2460650.5, model.targets.single().motion?.elements?.epochJdTdb)
        assertEquals("outburst", model.targets.single().motion?.note)
        // 2460000.5 is 2023-02-25, and the Horizons row's 2460650.5 is 2024-12-06.
        assertEquals("Elements refreshed at JPL: epoch 2023-02-25 → 2024-12-06.", model.messages["c"])
    }
}
