/*
 * reserve() swaps PlanetElementsLookup's session factory and elements lookup for test ones,
 * predicts the transit over 48° N, 11° E and reserves it. It then waits for the comparison-star
 * check launched in runBlocking's scope. The fake CandidateSource returns the given stars, or
 * throws when given null, and always fails the SIMBAD lookup, so both a stored result and a fully
 * failed check can be tested. restoreLookups puts the defaults back after each test.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.OpticsConfig
import com.taldarix.nightfront.discovery.CandidateSource
import com.taldarix.nightfront.discovery.CatalogStar
import com.taldarix.nightfront.discovery.KnownVariable
import com.taldarix.nightfront.discovery.SimbadCone
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.transit.ElementsRecord
import com.taldarix.nightfront.transit.PlanetElements
import com.taldarix.nightfront.transit.TransitPredictor
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TransitComparisonCheckTest {
    /**
     * t0 turns these Unix seconds into a Julian date by dividing by 86,400 and adding 2,440,587.5,
     * so the transit's mid time is exactly this instant. A 3-day period leaves one transit that
     * night.
     */
    private val midUtc = Instant.parse("2026-01-15T23:00:00Z").epochSecond
    private val record = ElementsRecord(
        PlanetElements(
            planetName = "Test-1 b", hostName = "Test-1", raDeg = 51.0, decDeg = 40.0, hostVMag = 11.0,
            t0BjdTdb = midUtc / 86_400.0 + 2_440_587.5, periodDays = 3.0, durationHours = 2.0, depthMmag = 12.0,
        ),
        "test", "2026-01-01T00:00:00Z",
    )
    /**
     * Set by the dialog state's close callback. The successful check leaves it true.
     */
    private var closed = false

    private fun catalog(stars: List<CatalogStar>?) = object : CandidateSource {
        override suspend fun findRecords(raDeg: Double, decDeg: Double, radiusDeg: Double, maxVmag: Double) = stars ?: throw IOException("VizieR down")
        override suspend fun findBest(raDeg: Double, decDeg: Double, radiusDeg: Double, maxVmag: Double): SimbadCone = throw IOException("SIMBAD down")
        override suspend fun findNearby(raDeg: Double, decDeg: Double, radiusDeg: Double) = emptyList<KnownVariable>()
    }

    /** Reserves the night's one transit of Test-1 b with a rig of a 1.6° by 1.1° field, catalogs read from [source]. */
    private fun reserve(source: CandidateSource): AnalysisState = runBlocking {
        // These lookups are shared objects, so they must be reset, which restoreLookups does.
        PlanetElementsLookup.sessionFactory = { DiscoveryDialogState(source) { closed = true } }
        PlanetElementsLookup.elementsLookup = { null }
        val analysis = AnalysisState(this)
        // Reading the optics as an 800 mm focal length, 6000 by 4000 pixels and 3.76 µm pixels
        // gives 22.56 mm / 800 ≈ 1.62° by 15.04 mm / 800 ≈ 1.08°.
        analysis.edit { it.copy(location = LocationConfig(48.0, 11.0), optics = OpticsConfig(800.0, 6000, 4000, 3.76)) }
        val plan = TransitPredictor.predictTransits(listOf(record), LocalDate.of(2026, 1, 15), analysis.location, OptimizationCriteria(), null)
        // The listing time is one day before mid-transit, and exactly one row is expected.
        val row = WindowFormatter.buildRows(plan, ZoneOffset.UTC, emptyList(), midUtc - 86_400).single()
        TransitPlanner().planTransit(analysis, row.candidate)
        // The check is still pending right after planTransit returns, keyed by the new
        // reservation's id.
        assertEquals(setOf(analysis.reservations!!.single().id!!), analysis.pendingChecks.value)
        // The check runs as a child of runBlocking's job, so joining the children waits for it to
        // finish.
        coroutineContext.job.children.forEach { it.join() }
        analysis
    }

    @AfterTest
    fun restoreLookups() {
        PlanetElementsLookup.sessionFactory = PlanetElementsLookup.defaultSessionFactory()
        PlanetElementsLookup.elementsLookup = PlanetElementsLookup.defaultElementsLookup()
    }

    @Test
    fun `reserving a transit stores the host's comparison stars on the reservation`() {
        fun star(ra: Double, dec: Double, v: Double) = CatalogStar("$ra $dec", ra, dec, v, 0.6, "apass9")
        // Of five stars, only the three at 11.5, 11.3 and 10.7 are kept. The star at the host's
        // own position with 11.0 and the 14.0 star are dropped.
        val analysis = reserve(catalog(listOf(star(51.0, 40.0, 11.0), star(51.2, 40.1, 11.3), star(50.8, 39.9, 10.7), star(51.0, 40.2, 11.5), star(51.1, 39.8, 14.0))))

        val saved = analysis.reservations!!.single().comparisons!!
        assertEquals("apass9", saved.source)
        assertEquals(51.0, saved.hostRaDeg)
        assertEquals(listOf(11.5, 11.3, 10.7), saved.stars!!.mapNotNull { it.vMag }.sortedDescending())
        assertTrue(closed)
        assertEquals(emptySet(), analysis.pendingChecks.value)
        // The message is stored under the host target's id.
        assertEquals("3 comparison stars in the field at 0°.", analysis.messages[analysis.targets.single().targetId])
    }

    @Test
    fun `a check that reaches no catalog stores nothing and says why`() {
        val analysis = reserve(catalog(null))

        // With both catalogs failing, the reservation keeps no comparisons.
        assertNull(analysis.reservations!!.single().comparisons)
        assertEquals(
            "Comparison stars not checked: neither VizieR (VizieR down) nor SIMBAD (SIMBAD down) could be reached.",
            analysis.messages[analysis.targets.single().targetId],
        )
    }
}
