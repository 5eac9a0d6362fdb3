/*
 * Checks image registration on a synthetic star field. coarseAlign must recover a whole-pixel
 * shift from the pyramid. refine must bring a start placed a pixel off back to that shift. pyramid
 * must halve the width once per level.
 */
package com.taldarix.nightfront.skymap

import kotlin.math.exp
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ImageAlignerTest {
    /**
     * Renders the same 80 stars from the fixed seed 5, each offset by dx and dy, so the reference
     * and moving images differ only by that shift.
     */
    private fun field(dx: Double, dy: Double): SnapImage {
        val random = Random(5)
        val stars = List(80) { doubleArrayOf(random.nextDouble() * 256, random.nextDouble() * 192, 50 + random.nextDouble() * 200) }
        val image = SnapImage(256, 192)
        for (y in 0 until 192) for (x in 0 until 256) {
            image.pixels[y * 256 + x] = stars.sumOf { s ->
                val r2 = (x - s[0] - dx) * (x - s[0] - dx) + (y - s[1] - dy) * (y - s[1] - dy)
                // A star adds to a pixel only inside r² < 50, about 7 pixels, where it falls off
                // as a Gaussian exp(-r²/4).
                if (r2 < 50) s[2] * exp(-r2 / 4.0) else 0.0
            }.toFloat()
        }
        return image
    }

    @Test
    fun `a shifted image is registered coarsely at the top level and refined to the pixel`() {
        val reference = field(0.0, 0.0)
        val moving = field(5.0, -3.0)
        // The moving field is displaced by (+5, −3), so the transform that carries it back onto
        // the reference is tx −5, ty +3.
        val (coarse, coarseScore) = ImageAligner.coarseAlign(moving, reference, 1.0, 0.5, 0.02, 0.01, 8)
        assertTrue(coarseScore > 0.8)
        assertEquals(-5.0, coarse.tx, 0.01)
        assertEquals(3.0, coarse.ty, 0.01)
        // The start is moved to tx −4, a pixel off the coarse answer, so the check shows refine
        // converges rather than echoing its input.
        val (refined, score) = ImageAligner.refine(moving, ImageAligner.prepare(reference), coarse.copy(tx = -4.0), 40, 0.01, 2.0)
        assertEquals(-5.0, refined.tx, 0.1)
        assertTrue(score > 0.95)
        // A 256 by 192 image gives exactly two levels here, 256 and 128 wide.
        assertEquals(listOf(256, 128), ImageAligner.pyramid(reference).map { it.width })
    }
}
