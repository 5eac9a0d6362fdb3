/*
 * Tests TransitFolderRecord. withPredictedTransit fills a reservation's ingress, mid and egress
 * times from planet elements looked up through a lambda, and returns null when a time is already
 * stored. toEntry turns the record's UTC window into a night entry, or returns null for a window
 * that ends before it starts.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.transit.PlanetElements
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TransitWindowsTest {
    /**
     * A one-day period puts an epoch every day, and the 3-hour duration sets the ingress–egress
     * span checked below.
     */
    private val elements = PlanetElements(
        planetName = "Test b", raDeg = 0.0, decDeg = 0.0,
        t0BjdTdb = 2460000.5, periodDays = 1.0, durationHours = 3.0,
    )
    private val record = TransitFolderRecord(
        reservationId = "r1", hostTargetId = "host", planetName = "Test b",
        windowStartUtc = "2023-03-01T00:00:00Z", windowEndUtc = "2023-03-03T00:00:00Z",
        reservation = ReservationConfig(id = "r1", targetId = "host", planetName = "Test b"),
    )

    @Test
    fun `the transit inside the window is predicted from the elements`() {
        val predicted = TransitFolderRecord.withPredictedTransit(record) { elements }!!.reservation!!
        val ingress = Instant.parse(predicted.predictedIngressUtc)
        val mid = Instant.parse(predicted.predictedMidUtc)
        val egress = Instant.parse(predicted.predictedEgressUtc)
        // Ingress to egress must match the 3-hour duration, and mid must sit halfway between them,
        // each within one second.
        assertEquals(Duration.ofHours(3).seconds.toDouble(), Duration.between(ingress, egress).seconds.toDouble(), 1.0)
        assertEquals(Duration.between(ingress, mid).seconds.toDouble(), Duration.between(mid, egress).seconds.toDouble(), 1.0)
        // The epoch nearest the window's middle, shifted only by light travel time and ΔT.
        assertTrue(Duration.between(Instant.parse("2023-03-02T00:00:00Z"), mid).abs() < Duration.ofMinutes(20))
    }

    @Test
    fun `stored times are kept and the window becomes a night's entry`() {
        val stored = record.copy(reservation = record.reservation!!.copy(predictedMidUtc = "2023-03-02T00:00:00Z"))
        assertNull(TransitFolderRecord.withPredictedTransit(stored) { elements })
        val window = TransitFolderRecord.toEntry(record, ZoneOffset.UTC)!!
        // The window opens at midnight UTC on 1 March, and the entry is dated the night of 28
        // February.
        assertEquals("2023-02-28", window.night.toString())
        assertTrue(window.covers(Instant.parse("2023-03-02T12:00:00Z")))
        assertNull(TransitFolderRecord.toEntry(record.copy(windowEndUtc = "2023-02-01T00:00:00Z"), ZoneOffset.UTC))
    }
}
