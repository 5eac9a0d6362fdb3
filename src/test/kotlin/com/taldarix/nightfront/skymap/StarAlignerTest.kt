/*
 * Checks the star-based alignment chain on synthetic frames. StarAligner.findStars detects stars
 * in a reference and in a copy shifted by (+6, −4) px, alignFrames matches the two lists into a
 * transform, and ImageResampler.resample warps the reference with that transform so that it lines
 * up with the shifted frame. A last step checks that SnapPresets.bandPass keeps a star pixel
 * positive.
 */
package com.taldarix.nightfront.skymap

import kotlin.math.exp
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class StarAlignerTest {
    /**
     * Each star is a Gaussian exp(−r²/3) with amplitude s[2], cut off beyond r² = 40, on a
     * background of 100 to 101, and every star is moved by (dx, dy).
     */
    private fun field(stars: List<DoubleArray>, dx: Double, dy: Double): SnapImage {
        val image = SnapImage(300, 240)
        val noise = Random(1)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            var v = 100f + noise.nextFloat()
            for (s in stars) {
                val r2 = (x - s[0] - dx) * (x - s[0] - dx) + (y - s[1] - dy) * (y - s[1] - dy)
                if (r2 < 40) v += (s[2] * exp(-r2 / 3.0)).toFloat()
            }
            image.pixels[y * image.width + x] = v
        }
        return image
    }

    @Test
    fun `stars found in two shifted frames align them, and the warp lines the reference up with the frame`() {
        val random = Random(7)
        // Forty stars, kept at least 20 px from the 300 x 240 edges, with amplitudes between 200
        // and 1000.
        val stars = List(40) { doubleArrayOf(20 + random.nextDouble() * 260, 20 + random.nextDouble() * 200, 200 + random.nextDouble() * 800) }
        val reference = field(stars, 0.0, 0.0)
        val shifted = field(stars, 6.0, -4.0)
        val refStars = StarAligner.findStars(reference, 100).map { doubleArrayOf(it.x, it.y) }
        val frameStars = StarAligner.findStars(shifted, 100).map { doubleArrayOf(it.x, it.y) }
        assertTrue(refStars.size >= 30)
        val aligned = StarAligner.alignFrames(refStars, frameStars, 150.0, 120.0, 2.0, 0.5, 0.02, 0.01, 20.0)!!
        assertTrue(aligned.matchCount >= 30)
        val p = aligned.transform.transformPoint(100.0, 100.0)
        // The transform takes the frame's pixels to the reference's.
        assertEquals(-6.0, p[0] - 100.0, 0.2)
        assertEquals(4.0, p[1] - 100.0, 0.2)

        val valid = BooleanArray(300 * 240)
        val warped = ImageResampler.resample(listOf(reference), 300, 240, aligned.transform, valid).single()
        // The valid mask marks output pixels the warp could fill: pixel (0, 0) maps to reference
        // point (−6, 4), outside the reference, while the centre maps inside it.
        assertTrue(!valid[0] && valid[150 * 300 + 150])
        val star = stars.first { it[0] in 40.0..260.0 && it[1] in 40.0..200.0 }
        val at = star[1].toInt() * 300 + star[0].toInt()
        // This index lies 6 px right of and 4 px above the star, where the shifted frame holds it,
        // and the warped reference must match the frame there within 20%.
        val moved = (star[1].toInt() - 4) * 300 + star[0].toInt() + 6
        assertEquals(shifted.pixels[moved], warped.pixels[moved], 0.2f * shifted.pixels[moved])
        val band = SnapPresets.bandPass(reference, SnapPresets.presetFor(refStars.size))
        assertTrue(band.pixels[at] > 0f)
    }
}
