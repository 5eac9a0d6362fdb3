/*
 * Runs ElementFetcher.fetchAll against two local HTTP servers, one per catalogue, whose URLs are
 * passed through system properties, and checks what lands in TransitElementsCache. A first run
 * with both answering 200 fills both sections. A second run in which ExoClock answers 503 keeps
 * that section's old planets and fetch time, while the archive section is refreshed.
 */
package com.taldarix.nightfront.transit

import com.taldarix.nightfront.forecast.LocalHttp
import java.nio.file.Files
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class ElementFetcherTest {
    private val exoclock = """{"WASP-12b":{"name":"WASP-12b","ra_j2000":"06:30:32.79","dec_j2000":"+29:40:20.3",
        "t0_bjd_tdb":2457010.51,"period_days":1.0914,"duration_hours":3.0}}"""
    private val archive = """[{"pl_name":"HAT-P-7 b","ra":292.2,"dec":47.9,"pl_orbper":2.2047,"pl_tranmid":2454954.357,
        "pl_tranmid_systemref":"BJD-TDB","pl_trandur":3.9}]"""

    /**
     * Both servers live only for one fetch and are closed by use, and the URL properties are
     * cleared in finally so no later test reads them.
     */
    private fun fetch(cache: TransitElementsCache, exoStatus: Int, archiveStatus: Int, now: Instant) =
        LocalHttp(exoStatus, exoclock).use { exo ->
            LocalHttp(archiveStatus, archive).use { nea ->
                System.setProperty("nightfront.exoclock.url", exo.url)
                System.setProperty("nightfront.exoplanetarchive.url", nea.url)
                try {
                    runBlocking { ElementFetcher().fetchAll(cache, now) }
                } finally {
                    System.clearProperty("nightfront.exoclock.url")
                    System.clearProperty("nightfront.exoplanetarchive.url")
                }
            }
        }

    @Test
    fun `both catalogs land in the cache, and a failing source keeps what it had`() {
        val cache = TransitElementsCache(Files.createTempDirectory("transit").resolve("transit-elements.json"), null)
        val first = fetch(cache, 200, 200, Instant.parse("2026-12-16T00:00:00Z"))
        assertEquals(listOf(true, true), first.outcomes.map { it.ok })
        val file = cache.readOrEmpty()
        assertEquals(listOf("WASP-12b"), file.findSection("ExoClock")!!.planets.map { it.planetName })
        assertEquals(listOf("HAT-P-7 b"), file.findSection("NASA Exoplanet Archive")!!.planets.map { it.planetName })

        val second = fetch(cache, 503, 200, Instant.parse("2026-12-17T00:00:00Z"))
        assertEquals(false, second.outcomes[0].ok)
        // A failed source still reports the one planet it already held in the cache.
        assertEquals(1, second.outcomes[0].planetCount)
        val after = cache.readOrEmpty()
        // The ExoClock section keeps the first run's time, so it was not rewritten.
        assertEquals("2026-12-16T00:00:00Z", after.findSection("ExoClock")!!.fetchedAtUtc)
        assertEquals("2026-12-17T00:00:00Z", after.findSection("NASA Exoplanet Archive")!!.fetchedAtUtc)
    }
}
