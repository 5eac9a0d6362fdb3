/*
 * Checks DetectionClassifier. selectBrightest picks the host star at a target along with its
 * photometry. partition then sorts the other catalog stars into chosen comparisons and counts of
 * rejections by reason. The helpers for fallback magnitude, proper-motion matching and coordinate
 * names must give fixed results.
 */
package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.astro.StellarMotion
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DetectionClassifierTest {
    private fun star(name: String, dec: Double, v: Double?, bv: Double?) = CatalogStar(name, 100.0, dec, v, bv, "apass9")

    @Test
    fun `the brightest star at the target is the host and each other star is kept or rejected for one reason`() {
        val host = star("host", 20.0, 10.0, 0.6)
        val kept = star("kept", 20.05, 10.4, 0.7)
        val keptCopy = star("kept-copy", 20.05 + 0.5 / 3600, 10.45, null)
        val second = star("second", 19.9, 10.9, 0.6)
        val blended = star("blended", 20.25, 10.3, 0.6)
        // faint is two magnitudes below the host, red has B−V 1.5, and variable lies 2 arcsec from
        // a known variable. unmeasured has no V, and the stars blended and neighbour, 5 arcsec
        // apart, make up the blended count of 2.
        val stars = listOf(
            host, kept, keptCopy, second, blended,
            star("faint", 20.10, 12.0, 0.6),
            star("red", 20.15, 10.2, 1.5),
            star("variable", 20.20, 10.1, 0.6),
            star("neighbour", 20.25 + 5.0 / 3600, 10.8, 0.6),
            star("unmeasured", 20.30, null, null),
        )
        val photometry = DetectionClassifier.selectBrightest(stars, 100.0, 20.0, null, null)!!
        assertEquals(HostPhotometry(10.0, 0.6, host), photometry)

        val variables = listOf(KnownVariable("V1", 100.0, 20.20 + 2.0 / 3600))
        val selection = DetectionClassifier.partition(stars, photometry, 100.0, 20.0, variables, null)
        assertEquals(listOf(kept, second), selection.chosen)
        assertEquals(
            mapOf("host" to 1, "magnitude" to 1, "color" to 1, "variable" to 1, "blended" to 2, "no-v" to 1),
            selection.rejected,
        )
    }

    @Test
    fun `without a catalog host the fallback magnitude is used, unless it is not finite`() {
        val far = listOf(star("far", 21.0, 9.0, 0.5))
        // With no star near the target, the fallback 11.5 becomes the host magnitude with no
        // colour and no star. A NaN fallback gives null.
        assertEquals(HostPhotometry(11.5, null, null), DetectionClassifier.selectBrightest(far, 100.0, 20.0, 11.5, null))
        assertNull(DetectionClassifier.selectBrightest(far, 100.0, 20.0, Double.NaN, null))
        assertEquals(15.0, DetectionClassifier.correctedMagnitude(null))
        assertEquals(14.5, DetectionClassifier.correctedMagnitude(12.0))
    }

    @Test
    fun `a star's proper motion carries it onto a detection it has moved to`() {
        // The motion carries the catalog position onto the point 10 arcsec north. Without it, that
        // gap is too wide for isNear.
        val motion = StellarMotion(0.0, 1000.0, 2000.0)
        val moved = 20.0 + 10.0 / 3600
        assertFalse(DetectionClassifier.isNear(100.0, moved, 100.0, 20.0, null))
        assertTrue(DetectionClassifier.isNear(100.0, moved, 100.0, 20.0, motion))
        assertTrue(DetectionClassifier.correctedSeparation(100.0, moved, 100.0, 20.0, motion) < 0.1)
        // 15° of RA is 1 h 00 m 00 s, and −5.25° is −5° 15′ 00″.
        assertEquals("J010000.00-051500.0", DetectionClassifier.formatCoordinates(15.0, -5.25))
    }
}
