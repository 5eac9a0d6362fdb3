/*
 * Exercises GuideRmsMath's plotting helpers. They place guide windows on a time or altitude axis,
 * widen ranges to whole ticks and label them, and find the window nearest a pointer position. They
 * also pick rounded y-axis steps and count windows that lie above the axis top. The window helper
 * builds ten-minute windows on one observing night from a start time and two RMS values, with an
 * optional altitude.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.GuideRms
import com.taldarix.nightfront.ninalog.GuideWindow
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class GuideRmsMathTest {
    private val night = LocalDate.of(2024, 3, 1)

    private fun window(hour: Int, minute: Int, ra: Double, dec: Double, altitude: Double? = null): GuideWindow {
        // Hours before noon belong to the next calendar day, so 01:10 falls after 23:25 of the
        // same night.
        val start = night.plusDays(if (hour < 12) 1 else 0).atTime(hour, minute)
        return GuideWindow(night, start, start, start.plusMinutes(10), "M 31", GuideRms(10, ra, dec), altitude)
    }

    @Test
    fun `the time axis counts from noon across midnight and labels whole hours`() {
        val late = window(23, 25, 0.3, 0.4)
        val early = window(1, 10, 0.6, 0.8)
        // 23:30 midpoint is 690 minutes after noon; 01:15 the next day is 795.
        assertEquals(690.0, GuideRmsMath.axisValue(late, GuideRmsAxis.TIME))
        val range = GuideRmsMath.axisRange(listOf(late, early), GuideRmsAxis.TIME)!!
        // The midpoints 690 and 795 widen out to whole hours: 660, which is 23:00, and 840, which
        // is 02:00.
        assertEquals(660.0..840.0, range)
        assertEquals(
            listOf(660.0 to "23:00", 720.0 to "00:00", 780.0 to "01:00", 840.0 to "02:00"),
            GuideRmsMath.axisTicks(range, GuideRmsAxis.TIME, night),
        )
        // Without an altitude a window has no place on the altitude axis.
        assertNull(GuideRmsMath.axisRange(listOf(late), GuideRmsAxis.ALTITUDE))
        // Position 800 lies 5 minutes from early's midpoint at 795 and 110 from late's at 690, so
        // early is chosen.
        assertEquals(early, GuideRmsMath.nearestWindow(listOf(late, early), GuideRmsAxis.TIME, 800.0, 30.0))
    }

    @Test
    fun `the y axis rounds up to nice steps and counts the windows above it`() {
        assertEquals(1.0, GuideRmsMath.niceStep(0.625))
        assertEquals(5.0, GuideRmsMath.niceStep(3.0))
        // The top tick survives the float shortfall of 0.3 / 0.1.
        assertEquals(4, GuideRmsMath.rmsTicks(0.3).size)
        assertEquals("1.5", GuideRmsMath.formatTick(1.499))
        val windows = listOf(window(22, 0, 0.3, 0.4), window(23, 0, 3.0, 4.0))
        // Only the second window's RMS values pass 1.0, so the count is 1.
        assertEquals(1, GuideRmsMath.countAboveAxis(windows, 1.0))
        assertNull(GuideRmsMath.describeTotalAboveAxisNote(0))
    }
}
