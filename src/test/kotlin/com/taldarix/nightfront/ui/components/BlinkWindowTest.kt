/*
 * Tests the blink review window in two parts: the immutable BlinkModel, where each after call
 * returns a new model with a moved cursor or a new verdict, and the zoomed view loader, which
 * decodes a crop of one frame through a BlinkDecodeWorker and passes it to a callback. Both tests
 * build the same two synthetic lights, so each expected pixel value can be worked out from its
 * coordinates.
 */
package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.processing.InboxMover
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class BlinkWindowTest {
    /** A 16 x 8 16-bit FITS light whose pixel (x, y) holds x + 100 y. */
    private fun fits(path: Path): Path {
        // Each card is padded to 80 characters, and the header is padded to one 2880-byte FITS
        // block.
        val cards = listOf("SIMPLE  = T", "BITPIX  = 16", "NAXIS   = 2", "NAXIS1  = 16", "NAXIS2  = 8", "END")
        val data = ByteBuffer.allocate(2880)
        // The 16 × 8 × 2 = 256 data bytes fill the start of a zero-padded 2880-byte block. They
        // use ByteBuffer's default big-endian order, which is the order FITS uses. The largest
        // value, 15 + 700 = 715, fits in a short.
        for (y in 0 until 8) for (x in 0 until 16) data.putShort((x + 100 * y).toShort())
        return Files.write(path, cards.joinToString("") { it.padEnd(80) }.padEnd(2880).toByteArray(Charsets.US_ASCII) + data.array())
    }

    @Test
    fun `stepping stops at the last frame and the verdicts go to the frames they were given on`() {
        val dir = Files.createTempDirectory("blink")
        val frames = listOf("a.fits", "b.fits").map { BlinkFrame(fits(dir.resolve(it)), it, null, null, null) }
        // With two frames, the second NEXT leaves the cursor at index 1, so REJECT lands on frame
        // b. Frame a has no verdict, so it is absent from the map.
        var model = BlinkModel().after(ReviewCommand.NEXT, 2).after(ReviewCommand.NEXT, 2).after(ReviewCommand.REJECT, 2)
        assertEquals(1, model.cursor)
        assertEquals(mapOf(frames[1].path to InboxMover.Verdict.REJECTED), model.verdictsByPath(frames))
        // PREVIOUS goes back to frame a, where a first toggle gives REJECTED. LAST returns to
        // frame b, where a toggle turns REJECTED into ACCEPTED.
        model = model.after(ReviewCommand.PREVIOUS, 2).after(ReviewCommand.TOGGLE_VERDICT, 2).after(ReviewCommand.LAST, 2)
            .after(ReviewCommand.TOGGLE_VERDICT, 2)
        assertEquals(mapOf(frames[0].path to InboxMover.Verdict.REJECTED, frames[1].path to InboxMover.Verdict.ACCEPTED),
            model.verdictsByPath(frames))
    }

    @Test
    fun `a zoomed view decodes the crop around the view point, kept inside the frame`() = runBlocking {
        val dir = Files.createTempDirectory("blink")
        val frames = listOf("a.fits", "b.fits").map { BlinkFrame(fits(dir.resolve(it)), it, null, null, null) }
        val worker = BlinkDecodeWorker(1L shl 20)
        var target: CropTarget? = null
        val failures = mutableListOf<String>()
        loadViewCoroutine(true, ZoomLevel.FULL, 4, 4, worker, frames, 1, 14, 16, 4, 8, { failures += it }, { target = it })
        worker.close()
        val crop = target!!
        assertEquals(emptyList(), failures)
        assertEquals(frames[1].path, crop.path)
        // Origin x 12 is the largest value that keeps a 4-wide crop inside the 16-pixel width. The
        // first sample, 212 = 12 + 100 × 2, shows that the crop starts at pixel (12, 2) of frame
        // b.
        assertEquals(12 to 2, crop.originX to crop.originY)
        assertEquals(4 to 4, crop.preview.width to crop.preview.height)
        assertEquals(212f, crop.preview.samples[0])
    }
}
