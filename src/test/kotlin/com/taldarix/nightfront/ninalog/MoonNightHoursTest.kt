package com.taldarix.nightfront.ninalog

import kotlin.test.Test
import kotlin.test.assertEquals

class MoonNightHoursTest {
    @Test
    fun `a night's moon-up dark hours are counted per altitude band and per table limit`() {
        // One day from 0: dark for the first 8 h; the Moon sets for 2 h, stands 20° up for 2 h, then 60° for 4 h.
        val sky = { t: Long ->
            val h = t / 3600.0
            MoonSkyStep(dark = h < 8, moonAltDeg = if (h < 2) -5.0 else if (h < 4) 20.0 else 60.0, moonAzDeg = 180.0, ageDays = 7.0)
        }
        val hours = MoonWindowCalculator.computeProfile(0L, { 0.0 }, listOf({ _, _ -> 0.0 }, { _, _ -> 181.0 }), sky, 1.0)
        assertEquals(6.0, hours.moonUpDark, 1e-9)
        // A limit of 0° allows every moon-up hour, one past 180° none.
        assertEquals(listOf(6.0, 0.0), hours.allowed.map { Math.round(it * 1e6) / 1e6 })
        // 60° is above the top edge (50°): the last band, which holds the most hours.
        assertEquals(MoonReportBuilder.altitudeBands.size, hours.bestBand)
    }
}
