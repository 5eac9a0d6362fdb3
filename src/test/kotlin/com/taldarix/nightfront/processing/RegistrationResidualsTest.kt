/*
 * Checks that RegistrationResiduals.fromFrames summarises registration quality while skipping the
 * reference, failed frames and NaN errors, and that it returns null when no frame is left.
 */
package com.taldarix.nightfront.processing

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RegistrationResidualsTest {
    private fun frame(input: String, rms: Double?, pairs: Int? = null, ok: Boolean = true) =
        RegisteredFrame(input, output = "$input.r", ok = ok, totalPairMatches = pairs, rmsError = rms)

    @Test
    fun `the summary leaves out the reference and failed or unmeasured frames`() {
        val frames = listOf(
            frame("ref.fits", 0.0), frame("a.fits", 0.8, 50), frame("b.fits", 1.4, 42),
            frame("c.fits", 1.0), frame("d.fits", 1.2), frame("e.fits", 9.0, ok = false), frame("f.fits", Double.NaN),
        )
        val summary = RegistrationResiduals.fromFrames(frames, java.nio.file.Path.of("ref.fits"))!!
        // a, b, c and d are kept, with errors 0.8, 1.4, 1.0 and 1.2. That gives a median of
        // (1.0+1.2)/2 = 1.1, a max of 1.4, fewest pairs 42 from the two frames that report pairs,
        // and a count of 4.
        assertEquals(RegistrationResiduals(1.1, 1.4, 42, 4), summary)
        assertEquals("registration residual median 1.10 px, max 1.40 px; fewest pairs 42 (4 frames)", summary.summary())
        // Only the reference is listed, so there is nothing to summarise.
        assertNull(RegistrationResiduals.fromFrames(listOf(frame("ref.fits", 0.5)), java.nio.file.Path.of("ref.fits")))
    }
}
