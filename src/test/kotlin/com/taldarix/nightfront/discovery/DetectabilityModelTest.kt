/*
 * Checks how DetectabilityModel.detectability picks a measure for a catalog object and scores it.
 * A catalog surface brightness is taken as given. One is derived from magnitude and size when only
 * those exist. A star is measured by magnitude, and an object with no magnitude gets a nominal
 * value marked approximate. An f-ratio and a narrowband flag then adjust the score.
 */
package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.discovery.DetectabilityModel.MeasureKind
import com.taldarix.nightfront.discovery.DetectabilityModel.MeasureSource
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DetectabilityModelTest {
    private fun obj(otype: String, vMag: Double?, major: Double?, sb: Double? = null) =
        CatalogObject("NGC", "NGC 1", null, 0.0, 0.0, otype, vMag = vMag, majorAxisArcmin = major, minorAxisArcmin = major, surfaceBrightness = sb)

    @Test
    fun `the measure comes from the catalog, from magnitude and size, or from a nominal value`() {
        val catalog = DetectabilityModel.detectability(obj("G", 10.0, 10.0, sb = 22.0), null, false)
        assertEquals(MeasureSource.CATALOG to 22.0, catalog.source to catalog.value)
        // 10 mag over a 10' disc (π/4 · 600² arcsec²) is about 23.6 mag/arcsec².
        val derived = DetectabilityModel.detectability(obj("G", 10.0, 10.0), null, false)
        assertEquals(MeasureKind.SURFACE_BRIGHTNESS, derived.kind)
        assertEquals(MeasureSource.DERIVED, derived.source)
        assertEquals(23.63, derived.value, 0.01)
        val pointLike = DetectabilityModel.detectability(obj("*", 12.0, null), null, false)
        assertEquals(MeasureKind.MAGNITUDE, pointLike.kind)
        val nominal = DetectabilityModel.detectability(obj("DrkN", null, 30.0), null, false)
        assertTrue(nominal.approximate && nominal.source == MeasureSource.NOMINAL)
    }

    @Test
    fun `slower optics and narrowband filters lower the reach of continuum objects only`() {
        val galaxy = obj("G", 10.0, 10.0)
        val hii = obj("HII", 10.0, 10.0)
        val nominal = DetectabilityModel.detectability(galaxy, null, false).score
        assertTrue(DetectabilityModel.detectability(galaxy, 10.0, false).score < nominal)
        // At NOMINAL_F_RATIO the score equals the one with no f-ratio, so null behaves like the
        // nominal ratio.
        assertEquals(nominal, DetectabilityModel.detectability(galaxy, DetectabilityModel.NOMINAL_F_RATIO, false).score, 1e-12)
        assertTrue(DetectabilityModel.detectability(galaxy, null, true).score < nominal)
        // An HII region keeps the same score with narrowband on, unlike the galaxy.
        assertEquals(DetectabilityModel.detectability(hii, null, false).score, DetectabilityModel.detectability(hii, null, true).score, 1e-12)
    }
}
