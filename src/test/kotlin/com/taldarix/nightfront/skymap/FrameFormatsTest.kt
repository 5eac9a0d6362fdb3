/*
 * Feeds FrameFormats one WCS header in three forms and checks the TanWcs it reads or the
 * WcsFailure it reports. The three forms are 80-column cards in one string, a newline-separated
 * sidecar file, and an ASTAP ini. Each parse call takes a ScanDirection and two size arguments,
 * which are null in the FITS-string calls. A second test covers an unsolved ini and a CD matrix
 * with no inverse.
 */
package com.taldarix.nightfront.skymap

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class FrameFormatsTest {
    /**
     * The header describes 1000×800 pixels at 5.5556e-4° per pixel, which is 2″ per pixel.
     */
    private val header = listOf(
        "SIMPLE  = T", "NAXIS   = 2", "NAXIS1  = 1000", "NAXIS2  = 800",
        "CTYPE1  = 'RA---TAN'", "CTYPE2  = 'DEC--TAN'",
        "CRVAL1  = 83.82", "CRVAL2  = -5.39", "CRPIX1  = 500.5", "CRPIX2  = 400.5",
        "CD1_1   = -5.5555555556E-04", "CD1_2   = 0.0", "CD2_1   = 0.0", "CD2_2   = 5.5555555556E-04", "END",
    )

    @Test
    fun `reads the WCS of a FITS header and a wcs sidecar`() {
        // Each card is padded to 80 characters and joined with no separator, as in a FITS record.
        val text = header.joinToString("") { it.padEnd(80) }
        val read = assertIs<WcsReadResult.ReadSuccess>(FrameFormats.parseFitsString(text, ScanDirection.TOP_DOWN, null, null))
        assertEquals(1000, read.wcs.width)
        assertEquals(83.82, read.wcs.crval1)
        // 5.5555555556e-4 × 3600 = 2.0″ per pixel.
        assertEquals(2.0, read.wcs.scaleArcsecPerPx, 1e-6)
        // Bottom-up rows flip the row axis.
        val flipped = assertIs<WcsReadResult.ReadSuccess>(FrameFormats.parseFitsString(text, ScanDirection.BOTTOM_UP, null, null))
        assertEquals(-read.wcs.cd22, flipped.wcs.cd22)
        val sidecar = Files.createTempFile("frame", ".wcs")
        Files.writeString(sidecar, header.joinToString("\n"))
        // The sidecar size matches NAXIS1/NAXIS2, so it is read.
        assertIs<WcsReadResult.ReadSuccess>(FrameFormats.parseTextHeaderFile(sidecar, ScanDirection.TOP_DOWN, 1000, 800))
        // A width of 999 against NAXIS1 = 1000 is reported as SIZE_MISMATCH.
        val mismatch = assertIs<WcsReadResult.ReadFailure>(FrameFormats.parseTextHeaderFile(sidecar, ScanDirection.TOP_DOWN, 999, 800))
        assertEquals(WcsFailure.SIZE_MISMATCH, mismatch.reason)
    }

    @Test
    fun `reads an ASTAP ini and refuses an unsolved one`() {
        // The ini has no NAXIS or CTYPE; the size comes from the call.
        val ini = "PLTSOLVD=T\nCRPIX1=500.5\nCRPIX2=400.5\nCRVAL1=83.82\nCRVAL2=-5.39\n" +
            "CD1_1=-5.5555555556E-04\nCD1_2=0\nCD2_1=0\nCD2_2=5.5555555556E-04\n"
        val read = assertIs<WcsReadResult.ReadSuccess>(FrameFormats.parseAstapIni(ini, ScanDirection.TOP_DOWN, 1000, 800))
        assertEquals(-5.39, read.wcs.crval2)
        val failed = assertIs<WcsReadResult.ReadFailure>(
            FrameFormats.parseAstapIni("PLTSOLVD=F\nERROR=No solution", ScanDirection.TOP_DOWN, 1000, 800))
        assertEquals(WcsFailure.NO_WCS, failed.reason)
        // All four CD terms are equal, so the determinant 1e-6 − 1e-6 is 0 and the reader reports
        // SINGULAR_CD.
        val singular = "CTYPE1='RA---TAN'\nCTYPE2='DEC--TAN'\nCRVAL1=1\nCRVAL2=1\nCRPIX1=1\nCRPIX2=1\n" +
            "CD1_1=1E-3\nCD1_2=1E-3\nCD2_1=1E-3\nCD2_2=1E-3\nNAXIS1=10\nNAXIS2=10\nEND"
        assertEquals(WcsFailure.SINGULAR_CD,
            assertIs<WcsReadResult.ReadFailure>(FrameFormats.parseFitsString(singular, ScanDirection.TOP_DOWN, null, null)).reason)
    }
}
