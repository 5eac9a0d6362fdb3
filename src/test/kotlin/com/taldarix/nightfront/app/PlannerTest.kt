/*
 * Checks how Planner.planTargets treats comet targets. Each target gets one entry in refusals,
 * null when it was planned and a reason text when it was not, and a planned target can then be
 * looked up by id for its track and time window.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.Location
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlannerTest {
    private val site = Location(47.0, 8.0, timezoneId = "UTC")

    /**
     * Builds a comet TargetSpec with id c1, a fixed designation and a one-month span given as ISO
     * instants; elements may be null.
     */
    private fun comet(elements: OrbitalElementsConfig?) = TargetSpec(
        "c1", "Comet", MotionConfig(kind = "comet", designation = "C/2026 A1", elements = elements),
        "2026-10-01T00:00:00Z", "2026-11-01T00:00:00Z", null,
    )

    @Test
    fun `a comet with elements is planned with its track and window`() {
        val elements = OrbitalElementsConfig(
            epochJdTdb = 2461300.5, e = 0.99, q = 1.2, i = 40.0, om = 120.0, w = 80.0, tp = 2461320.5,
        )
        val schedule = Planner.planTargets(listOf(comet(elements)), site)
        assertNull(schedule.refusals.single())
        val entry = schedule.tracksFor(listOf("c1")).single()
        assertEquals("c1", entry.targetId)
        val window = schedule.windowsFor(listOf("c1")).single()
        assertTrue(window.endEpochSec > window.startEpochSec)
    }

    @Test
    fun `a comet without usable elements is left out with the reason`() {
        // q is given but tp is left out, so neither orbit form is complete.
        val noTp = OrbitalElementsConfig(epochJdTdb = 2461300.5, e = 0.99, q = 1.2, i = 40.0, om = 120.0, w = 80.0)
        // The second comet is rebuilt as c2 with its time fields and last argument set to null,
        // keeping the first one's label and motion.
        val notes = Planner.planTargets(listOf(comet(null), comet(noTp).let {
            TargetSpec("c2", it.label, it.motion, null, null, null)
        }), site).refusals
        assertTrue(notes[0]!!.contains("no orbital elements"))
        assertTrue(notes[1]!!.contains("neither q and tp nor a and ma"))
    }
}
