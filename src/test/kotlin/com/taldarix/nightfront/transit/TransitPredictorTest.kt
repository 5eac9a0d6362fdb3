/*
 * Checks transit prediction for one night at a fixed site, and the hand-off from a predicted
 * transit to a parsed reservation. The first test predicts one planet. It builds a reservation
 * config from the candidate with TransitReservationPlanner and reads it back through
 * parseReservations, so the two must agree on the window and the ingress. The second test feeds
 * planets that yield no candidate and checks how they are tallied.
 */
package com.taldarix.nightfront.transit

import com.taldarix.nightfront.app.PlanSiteReservation
import com.taldarix.nightfront.app.TransitReservationPlanner
import com.taldarix.nightfront.app.parseReservations
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.OptimizationCriteria
import java.time.Instant
import java.time.LocalDate
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TransitPredictorTest {
    private val site = Location(48.0, 11.0)
    private val night = LocalDate.of(2026, 1, 15)
    /**
     * This is 23:00 UTC on the test night. The planet helper turns it into a Julian date by adding
     * the Unix epoch's JD, 2440587.5, to the days since 1970.
     */
    private val midUtc = Instant.parse("2026-01-15T23:00:00Z").epochSecond

    /** A planet whose transit mid (BJD) falls at [midUtc], its host four hours west of the meridian. */
    private fun planet(name: String, t0UncDays: Double? = null) = ElementsRecord(
        PlanetElements(
            planetName = name, raDeg = 51.0, decDeg = 40.0, hostVMag = 11.0,
            t0BjdTdb = midUtc / 86_400.0 + 2_440_587.5, t0UncDays = t0UncDays,
            periodDays = 3.0, durationHours = 2.0, depthMmag = 12.0,
        ),
        "test", "2026-01-01T00:00:00Z",
    )

    @Test
    fun `a transit in the dark is predicted at its light-time corrected mid and reserved by its window`() {
        val plan = TransitPredictor.predictTransits(listOf(planet("Test-1 b")), night, site, OptimizationCriteria(), null)
        val candidate = plan.candidates.single()
        // The mid moves by at most the light time across the Earth's orbit plus TT-UTC.
        assertTrue(abs(candidate.stepMillis - midUtc) < 600, "mid ${candidate.stepMillis}")
        // The planet's 2-hour durationHours gives 7200 seconds between these two fields.
        assertEquals(7200L, candidate.windowMillis - candidate.endMillis)
        // A folded candidate with a null label is the usable case, which the assertion message
        // reports when it fails.
        assertTrue(candidate.folded, "usable: ${candidate.label} ${candidate.note}")
        assertNull(candidate.label)

        val config = TransitReservationPlanner.buildReservation(
            candidate, "host-1", "V", 60, null, null, id = "r1", note = null,
        )
        val notes = mutableListOf<String>()
        // The lookup returns null and the flag returns false for every input. Each note
        // parseReservations emits is collected, so the test can require that there are none.
        val reservation = parseReservations(
            listOf(config), { null }, flag = { false }, transitGroup = null,
            planSite = PlanSiteReservation.empty(), note = { notes += it },
        ).single()
        // The reservation's start and end are exactly the candidate's spanMillis and offsetMillis.
        assertEquals(candidate.spanMillis to candidate.offsetMillis, reservation.startEpochSec to reservation.endEpochSec)
        assertEquals(candidate.endMillis, reservation.predictedIngressEpochSec)
        assertEquals("V", reservation.effectiveFilterName)
        // These builder arguments produce a baseline of 1800 s, and the test pins that value.
        assertEquals(1800L, reservation.baselineSec)
        assertEquals(emptyList(), notes)
    }

    @Test
    fun `a planet whose mid is less certain than the dark span is counted, not guessed`() {
        // Loose b has a mid uncertainty of 0.5 days, which is 12 hours. Short b keeps the same
        // elements but has a 0.01-day period.
        val plan = TransitPredictor.predictTransits(
            listOf(planet("Loose b", t0UncDays = 0.5), planet("Short b").let {
                ElementsRecord(it.elements.copy(periodDays = 0.01), it.source, "2026-01-01")
            }),
            night, site, OptimizationCriteria(), null,
        )
        // Neither planet yields a candidate, yet only Loose b counts as too uncertain, and neither
        // counts as failed.
        assertEquals(emptyList(), plan.candidates)
        assertEquals(1, plan.tooUncertain)
        assertEquals(0, plan.failed)
    }
}
