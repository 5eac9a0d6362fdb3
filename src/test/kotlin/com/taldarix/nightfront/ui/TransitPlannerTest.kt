/*
 * Predicts the single transit of Test-1 b over 48° N, 11° E and lists it with buildRows. It then
 * reserves it through TransitPlanner, whose defocus text must be a whole number of focuser steps.
 * A reservation adds the host as a target, and a PlanetWindow for it makes the same row read
 * "Already reserved".
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.transit.ElementsRecord
import com.taldarix.nightfront.transit.PlanetElements
import com.taldarix.nightfront.transit.TransitPredictor
import com.taldarix.nightfront.transit.normalizeKey
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TransitPlannerTest {
    private val midUtc = Instant.parse("2026-01-15T23:00:00Z").epochSecond
    private val record = ElementsRecord(
        PlanetElements(
            planetName = "Test-1 b", hostName = "Test-1", raDeg = 51.0, decDeg = 40.0, hostVMag = 11.0,
            t0BjdTdb = midUtc / 86_400.0 + 2_440_587.5, periodDays = 3.0, durationHours = 2.0, depthMmag = 12.0,
        ),
        "test", "2026-01-01T00:00:00Z",
    )

    @Test
    fun `a listed transit is reserved for its host, and then reads as taken`() = runBlocking {
        val analysis = AnalysisState(this)
        analysis.edit { it.copy(location = LocationConfig(48.0, 11.0)) }
        val plan = TransitPredictor.predictTransits(listOf(record), LocalDate.of(2026, 1, 15), analysis.location, OptimizationCriteria(), null)
        // Rows are built as of one day before mid-transit, and exactly one row is expected.
        val row = WindowFormatter.buildRows(plan, ZoneOffset.UTC, emptyList(), midUtc - 86_400).single()
        assertEquals("Can reserve", row.status)

        val planner = TransitPlanner()
        planner.applyDefocus("5.5")
        val refused = planner.planTransit(analysis, row.candidate).rejection?.message
        assertEquals("The defocus is not a whole number of focuser steps, such as 500 or -500.", refused)
        // A refused plan adds no reservation at all.
        assertNull(analysis.reservations)

        planner.applyDefocus("-500")
        val stage = planner.planTransit(analysis, row.candidate)
        assertNull(stage.rejection)
        assertEquals("Test-1", stage.plannedTarget)
        val reservation = analysis.reservations!!.single()
        assertEquals(listOf("Test-1"), analysis.targets.map { it.name })
        assertEquals(analysis.targets.single().targetId, reservation.targetId)
        // "-500" is accepted, and the sign is kept in defocusSteps.
        assertEquals(-500, reservation.defocusSteps)

        // The window carries the reservation's id, the candidate's span and offset, and the
        // planet's normalized key, which is what lets the row match it.
        val window = PlanetWindow(reservation.id, "Test-1 b", row.candidate.spanMillis, row.candidate.offsetMillis, normalizeKey("Test-1 b"))
        val again = WindowFormatter.buildRows(plan, ZoneOffset.UTC, listOf(window), midUtc - 86_400).single()
        assertEquals("Already reserved", again.status)
    }
}
