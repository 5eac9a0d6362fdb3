/*
 * Runs TargetPlanner.plan for one January night at latitude 50° on a catalog of four targets: one
 * has the covering role and three are candidates. The RecommenderContext carries the session, each
 * target's role, the single night window and a flat climate profile. The test checks which
 * candidates fill the night and which phases their sequences fall in. It also checks that every
 * entry lies within the night and that the never-rising target is reported as skipped.
 */
package com.taldarix.nightfront.planning

import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.climate.SiteClimateProfile
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate
import java.util.IdentityHashMap
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** One January night whose planned target sets before midnight, and a small catalog to fill the rest. */
class TargetPlannerTest {
    private val site = Location(50.0, 10.0, timezoneId = "UTC")
    private val date = LocalDate.of(2026, 1, 15)
    /**
     * The astronomical-twilight span of the night, used both in the session and as the bounds that
     * the entries are checked against.
     */
    private val night = TwilightCalculator.nightSpan(date, site, TwilightType.ASTRONOMICAL)

    private fun target(name: String, ra: Double, dec: Double, hours: Int) =
        Target(DeepSkyObject("T", name.length, name, ra, dec, "field", 2.0, 60.0),
            listOf(FilterPlan(FilterType("L"), hours * 3600, 300, 0, 10)), targetId = name)

    @Test
    fun `the recommender fills the planned target's gap from the catalog and leaves out what never rises`() {
        val planned = target("Andromeda", 10.7, 41.3, 20)
        val leo = target("Leo Triplet", 170.1, 13.1, 20)
        val orion = target("Orion", 83.8, -5.4, 20)
        val south = target("Southern", 80.0, -80.0, 20)
        val catalog = listOf(planned, leo, orion, south)
        // An IdentityHashMap, so each Target object is looked up by identity rather than by
        // equality to another target.
        val roles = IdentityHashMap<Target, TargetRole>().apply {
            put(planned, TargetRole.COVERING); listOf(leo, orion, south).forEach { put(it, TargetRole.CANDIDATE) }
        }
        val session = ImagingSession(date, site, catalog, OptimizationCriteria(minAltitudeDeg = 30.0), emptyList(), listOf(night))
        val context = RecommenderContext(session, roles, listOf(NightWindow(date, night)), catalog,
            SiteClimateProfile(50.0, 10.0, List(12) { 0.5 }, fetchedAtEpochSec = 0L), false, 1.0, emptyList(), emptyMap(), 1, emptyMap())

        val program = TargetPlanner.plan(context)
        // The Leo Triplet rises into the gap Andromeda leaves and keeps it till dawn; Orion fills the half hour before it.
        assertEquals(listOf("Leo Triplet", "Orion"), program.windows.map { it.title })
        assertEquals(listOf(NightPhase.BEFORE_DAWN, NightPhase.EVENING), program.sequences.map { it.conditions })
        // An entry may end up to 300 s, one subframe, after the night's last second.
        assertTrue(program.sequences.flatMap { it.entries }.all { it.startSec >= night.first && it.endSec <= night.last + 300 })
        // The before-dawn entry starts no earlier than the evening entry ends, so the two do not
        // overlap.
        assertTrue(program.sequences[0].entries.single().startSec >= program.sequences[1].entries.single().endSec)
        // Southern, at declination -80, peaks at -40° from latitude 50, and it is the only target
        // reported as skipped.
        assertEquals(listOf("Southern" to SkipReason.NOTHING_UP), program.moonPhases.map { it.name to it.reason })
        assertEquals(listOf(true, true), program.visibilities.map { it.isAllowPartial })
    }
}
