/*
 * Runs XisfReaderCheck's self-check and reuses the files it leaves in a temp directory. One sample
 * frame is converted to FITS and previewed both ways. A truncated XISF file and a text file are
 * then shown to be rejected by the decoder, the converter and the preview loader.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class XisfReaderCheckTest {
    private val dir: Path = createTempDirectory("xisf-check")

    @Test
    fun selfCheckPassesAndAConvertedFrameKeepsItsPixels() {
        // runChecks returns 0 on success and leaves frames/case1.xisf and report.txt behind for
        // the steps below.
        assertEquals(0, XisfReaderCheck.runChecks(dir))
        assertTrue(Files.readString(dir.resolve("report.txt")).contains("PASSED"))
        // A zstd frame split in sub-blocks converts to FITS with the same preview.
        val xisf = dir.resolve("frames/case1.xisf")
        val fits = dir.resolve("out/case1.fits")
        assertIs<XisfFitsConverter.WriteResult.Written>(XisfFitsConverter.convert(xisf, fits))
        val fromXisf = assertIs<DecodeResult.Ok>(PreviewLoader.loadPreview(xisf, 64, 48)).preview
        val fromFits = assertIs<DecodeResult.Ok>(PreviewLoader.loadPreview(fits, 64, 48)).preview
        assertEquals(fromXisf.width, fromFits.width)
        // FITS rows run bottom-up, so the copy's first row is the source's last.
        val w = fromXisf.width
        // Reverses the source preview's row order; for a height of 3, rows 2, 1 and 0 are
        // concatenated.
        val flipped = (fromXisf.height - 1 downTo 0).flatMap { y -> fromXisf.samples.slice(y * w until (y + 1) * w) }
        // Both sides are scaled to 0..1: the XISF preview by its white level alone, the FITS one
        // by its black-to-white range.
        assertContentEquals(
            flipped.map { it / fromXisf.whiteLevel },
            fromFits.samples.map { (it - fromFits.blackLevel) / (fromFits.whiteLevel - fromFits.blackLevel) },
            "the FITS copy previews like its source",
        )
    }

    @Test
    fun truncatedAndForeignFilesAreRefused() {
        XisfReaderCheck.runRoundTrips(dir)
        val whole = Files.readAllBytes(dir.resolve("uncompressed.xisf"))
        val cut = dir.resolve("cut.xisf")
        Files.write(cut, whole.copyOf(whole.size - 100))
        assertIs<XisfResult.Failed>(XisfDecoder.decodeFile(cut))
        assertIs<XisfFitsConverter.WriteResult.Failed>(XisfFitsConverter.convert(cut, dir.resolve("cut.fits")))
        // A failed conversion must not leave a partial FITS file behind.
        assertTrue(Files.notExists(dir.resolve("cut.fits")))
        val text = dir.resolve("note.txt")
        Files.writeString(text, "not an image")
        assertIs<DecodeResult.Failed>(PreviewLoader.loadPreview(text, 10, 10))
    }
}
