/*
 * Checks TransitCurves.normalize on a five-point light curve: the result is sorted by time and
 * scaled by the mean flux of the points outside a transit window, and a window spanning the whole
 * curve yields Blocked instead of Ready.
 */
package com.taldarix.nightfront.processing

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class TransitCurvesTest {
    private fun point(bjd: Double, flux: Double) = TransitCurves.CurvePoint(bjd, bjd, 1.2, flux, 0.01)

    /**
     * Points are listed out of time order, with flux 2.0 outside the window and 1.96 at times 0.2
     * and 0.25.
     */
    private val light = TransitCurves.LightCurve(
        points = listOf(point(0.3, 2.0), point(0.1, 2.0), point(0.2, 1.96), point(0.4, 2.0), point(0.25, 1.96)),
        images = 5, hostStar = "WASP-1", hostIsTarget = true, ensemble = listOf(TransitCurves.Star("C1")),
    )

    @Test
    fun `the curve is divided by the mean flux outside the marked transit`() {
        val ready = assertIs<TransitCurves.LightCurveOutcome.Ready>(
            TransitCurves.normalize(light, TransitCurves.TransitWindow(0.15, 0.28)),
        )
        assertEquals(TransitCurves.Baseline(1, 2), ready.baseline)
        assertEquals(listOf(0.1, 0.2, 0.25, 0.3, 0.4), ready.curve.points.map { it.point.bjdTdb })
        // 1.96 / 2.0 gives 0.98, and the 0.01 error scales the same way to 0.005.
        assertEquals(0.98, ready.curve.points[1].flux, 1e-12)
        assertEquals(0.005, ready.curve.points[1].error, 1e-12)
    }

    @Test
    fun `a window covering every point leaves no baseline`() {
        assertIs<TransitCurves.LightCurveOutcome.Blocked>(
            TransitCurves.normalize(light, TransitCurves.TransitWindow(light.firstBjd, light.lastBjd)),
        )
    }
}
