/*
 * Covers how CalibrationLookup groups raw archive darks and biases into sets. It then answers, for
 * a given setting and list of wanted exposures, three questions: which exposures are covered,
 * whether biases exist, and which places hold usable sets.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CalibrationLookupTest {
    private val archive = Path.of("/library/Archive")

    /**
     * Builds a raw sub under set1 of the archive. Every other header field is fixed, so only name,
     * kind, exposure and temp differ between subs.
     */
    private fun sub(name: String, kind: FrameKind, exposure: Double, temp: Double = -10.0) = FrameHeader(
        archive.resolve("set1/$name"), ImageFormat.FITS, kind, false, null, exposure, 100, 10, null, null, temp, null,
        null, null, Instant.parse("2026-01-10T22:00:00Z"), 1, 1, null, null, kind.name,
    )

    @Test
    fun `raw darks and biases in the archive cover the wanted exposures at the set's settings`() {
        val frames = listOf(sub("d1.fits", FrameKind.DARK, 30.0), sub("d2.fits", FrameKind.DARK, 30.0),
            sub("b1.fits", FrameKind.BIAS, 0.0), sub("d3.fits", FrameKind.DARK, 30.0, temp = 0.0))
        val sets = CalibrationLookup.groupFrames(frames, listOf(archive), ZoneId.of("UTC"), emptyList())
        // Four frames give three sets, two of them dark.
        assertEquals(listOf(FrameKind.DARK, FrameKind.DARK, FrameKind.BIAS), sets.map { it.type })

        val coverage = CalibrationLookup.computeCoverage(sets, 100, 10, null, -10, listOf(30, 60), "1x1")
        // Asking for 30 and 60 leaves only 60 missing, since every archive dark has a 30 exposure.
        assertEquals(listOf(60), coverage.missingExposures)
        assertEquals(false, coverage.biasesMissing)
        assertEquals(setOf(CalibrationLookup.Place(archive, true)),
            CalibrationLookup.findPlaces(sets, 100, 10, null, -10, listOf(30), "1x1"))
        // Without a replacement outside the archive, the set cannot be given up.
        assertNull(CalibrationLookup.findPlacesForPath(sets, archive, 100, 10, null, -10, listOf(30), "1x1"))
        // Changing the first setting from 100 to 200 leaves no set matching, so isAllMissing is
        // true.
        assertEquals(true, CalibrationLookup.computeCoverage(sets, 200, 10, null, -10, listOf(30), "1x1").isAllMissing)
    }
}
