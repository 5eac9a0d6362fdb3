/*
 * Checks StaleLightChecker.classify, which compares each light's recorded frame form with the
 * wanted one and splits the lights into kept and stale. It also checks summarize, which explains
 * the stale set, or returns null when the set is empty.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class StaleLightCheckerTest {
    @Test
    fun `a light whose recorded form differs from the wanted one is calibrated again, the rest are kept`() {
        val (a, b, c) = listOf("a.fits", "b.fits", "c.fits").map { Path.of(it) }
        // c has no wanted form and is kept. b's form, built from its id, equals the wanted one.
        val verdict = StaleLightChecker.classify(
            recorded = mapOf(a to FrameForm.UNDEBAYERED, b to FrameForm.fromId("debayered"), c to FrameForm.DEBAYERED),
            wanted = mapOf(a to FrameForm.DEBAYERED, b to FrameForm.DEBAYERED),
        )
        assertEquals(setOf(b, c), verdict.kept)
        assertEquals(listOf(StaleLightChecker.Stale(a, FrameForm.UNDEBAYERED, FrameForm.DEBAYERED)), verdict.stale)
        assertEquals(
            "1 previously-calibrated light(s) will be calibrated again — they were calibrated undebayered and the " +
                "pipeline now wants them debayered (the debayer decision changed; the drizzle path keeps color frames undebayered)",
            verdict.summarize(),
        )
        // A light with no wanted entry is kept, so nothing is stale and there is no summary.
        assertNull(StaleLightChecker.classify(mapOf(a to FrameForm.DEBAYERED), emptyMap()).summarize())
    }
}
