/*
 * Checks DiscoverySearch.findCandidates against a CandidateSource built in the test: the given
 * star list answers the catalog query, SIMBAD always fails and no known variables are returned.
 * With a camera field, the search finds the host, orders the comparison stars and proposes to keep
 * or rotate the framing. With no camera or no reachable catalog, it returns a NotChecked reason.
 */
package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.astro.CatalogEntry
import java.io.IOException
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DiscoverySearchTest {
    private val host = CatalogStar("host", 100.0, 20.0, 10.0, 0.6, "apass9")

    /**
     * A null star list makes findRecords throw, so neither catalog answers.
     */
    private fun source(stars: List<CatalogStar>?) = object : CandidateSource {
        override suspend fun findRecords(raDeg: Double, decDeg: Double, radiusDeg: Double, maxVmag: Double) =
            stars ?: throw IOException("VizieR down")
        override suspend fun findBest(raDeg: Double, decDeg: Double, radiusDeg: Double, maxVmag: Double): SimbadCone =
            throw IOException("SIMBAD down")
        override suspend fun findNearby(raDeg: Double, decDeg: Double, radiusDeg: Double) = emptyList<KnownVariable>()
    }

    private fun check(stars: List<CatalogStar>?, bounds: CatalogEntry.Bounds?) = runBlocking {
        DiscoverySearch.findCandidates(source(stars), 100.0, 20.0, 0.0, 10.0, bounds)
    }

    @Test
    fun `a host's comparison stars are found and kept when the field already holds three`() {
        val comparisons = listOf(
            CatalogStar("a", 100.2, 20.1, 10.3, 0.7, "apass9"),
            CatalogStar("b", 99.8, 19.9, 10.4, 0.5, "apass9"),
            CatalogStar("c", 100.0, 20.3, 9.8, 0.6, "apass9"),
        )
        // 4000 × 3000 px at 1.5 arcsec per pixel give 1.67° × 1.25°, wide enough for all three
        // comparisons within 0.3° of the host.
        val result = assertIs<CheckResult.Checked>(check(listOf(host) + comparisons, CatalogEntry.Bounds(4000, 3000, 1.5)))
        assertEquals(host, result.host.matched)
        // In this data the order follows V magnitude, brightest first.
        assertEquals(listOf("c", "a", "b"), result.stars.map { it.designation })
        assertEquals("keep", result.proposal.kind)
        assertEquals(3, result.proposal.inField)
        assertEquals("apass9" to "vsx", result.source to result.variablesSource)
    }

    @Test
    fun `comparisons lying across a narrow field are reached by turning it`() {
        val north = listOf(0.5, 0.6, -0.55).mapIndexed { i, d -> CatalogStar("n$i", 100.0, 20.0 + d, 10.2, 0.6, "apass9") }
        // At 1000 px the field is about 0.42° tall, so stars 0.5° to 0.6° off in declination fall
        // outside it. Turning the field about 90° lays its 1.67° width along declination.
        val result = assertIs<CheckResult.Checked>(check(listOf(host) + north, CatalogEntry.Bounds(4000, 1000, 1.5)))
        assertEquals("rotate", result.proposal.kind)
        assertEquals(3, result.proposal.inField)
        assertEquals(0, result.proposal.atHostRotation)
        assertTrue(abs(result.proposal.positionAngleDeg!! - 90.0) < 2.0, "${result.proposal.positionAngleDeg}")
    }

    @Test
    fun `no camera, or no catalog answering, gives a reason instead of a check`() {
        assertIs<CheckResult.NotChecked>(check(listOf(host), null))
        val down = assertIs<CheckResult.NotChecked>(check(null, CatalogEntry.Bounds(4000, 3000, 1.5)))
        assertEquals("neither VizieR (VizieR down) nor SIMBAD (SIMBAD down) could be reached", down.reason)
    }
}
