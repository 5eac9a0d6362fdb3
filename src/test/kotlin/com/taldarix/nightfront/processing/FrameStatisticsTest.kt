/*
 * Checks robustZScore scoring a frame's FWHM by median and MAD against the other frames in the
 * filter, and the notes it returns when it cannot score.
 */
package com.taldarix.nightfront.processing

import kotlin.test.Test
import kotlin.test.assertEquals

class FrameStatisticsTest {
    private fun stats(vararg fwhm: Double) = FrameStatistics.fromVerdicts(fwhm.map {
        FrameVerdict("l$it.fits", "g", "Ha", "integrated", measurement = FrameMeasurement("l$it.fits", fwhm = it))
    })

    @Test
    fun `a frame is scored against the other frames' median and MAD, or says why it cannot be`() {
        // The scored 20 is left out. The others, 10, 12 and 14, give median 12 and MAD 2. Scaled
        // by 1.4826 that becomes 2.965, so z = 8 / 2.965 = 2.698.
        val z = stats(10.0, 12.0, 14.0, 20.0).robustZScore(Metric.FWHM, 20.0)
        assertEquals(2.698, z.z!!, 0.001)
        assertEquals(null, z.note)
        assertEquals(PopulationContext(0, null, null, "no other frame in this filter to compare against"),
            stats(3.0).robustZScore(Metric.FWHM, 3.0))
        // The two other frames are both 3, so the median is 3 and the MAD 0.
        assertEquals(PopulationContext(2, 3.0, null, "no spread to compare against"),
            stats(3.0, 3.0, 5.0).robustZScore(Metric.FWHM, 5.0))
    }
}
