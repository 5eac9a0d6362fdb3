/*
 * Checks that HeaderComparison reads FITS header keywords and counts each reference keyword the
 * candidate lacks or holds with another value. It also checks that a file which is not FITS is
 * refused.
 */
package com.taldarix.nightfront.processing

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class HeaderComparisonTest {
    @TempDir
    lateinit var dir: Path

    /** A FITS header of [cards] in one 2880-byte block, ending with END. */
    private fun fits(name: String, vararg cards: String): Path =
        dir.resolve(name).also { path ->
            val text = (cards.toList() + "END").joinToString("") { it.padEnd(80) }.padEnd(2880)
            Files.write(path, text.toByteArray(Charsets.US_ASCII))
        }

    @Test
    fun `a keyword the candidate lacks or holds with another value is a mismatch`() {
        val reference = fits("ref.fits", "SIMPLE  = T", "EXPTIME = 300", "GAIN    = 100", "FILTER  = 'Ha'")
        val candidate = fits("cand.fits", "SIMPLE  = T", "EXPTIME = 120", "filter  = 'Ha'", "OFFSET  = 30")
        // EXPTIME differs and GAIN is absent, giving two mismatches. The lower-case filter still
        // matches FILTER, and the extra OFFSET does not count.
        assertEquals(2, HeaderComparison.countMismatches(
            HeaderComparison.readKeywords(reference), HeaderComparison.readKeywords(candidate)))
    }

    @Test
    fun `a file that is not FITS cannot be compared`() {
        // A block of only spaces carries no header cards, and readKeywords throws IOException.
        val notFits = dir.resolve("notes.fits").also { Files.write(it, ByteArray(2880) { ' '.code.toByte() }) }
        assertFailsWith<IOException> { HeaderComparison.readKeywords(notFits) }
    }
}
