/*
 * Writes a small synthetic star picture, cuts a pixel window around a clicked point with
 * PixelWindow, and checks that StarLocator.locateStar moves the click onto the star's centroid. A
 * second window over blank background must give no star at all.
 */
package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.math.exp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class StarLocatorTest {
    @Test
    fun `a pin snaps to the star centroid read from the picture`() {
        // A star centred on pixel (40.3, 25.6), zero-based, on a faint noisy background.
        val image = BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB)
        var seed = 7
        for (y in 0 until 60) for (x in 0 until 80) {
            // A linear congruential step with Int overflow gives reproducible noise; the unsigned
            // shift keeps the value non-negative, so the noise is 0 to 4 counts.
            seed = seed * 1103515245 + 12345
            val noise = (seed ushr 16) % 5
            // A Gaussian of sigma 1.5 px and peak 200 above a base of 10.
            val star = 200.0 * exp(-((x - 40.3) * (x - 40.3) + (y - 25.6) * (y - 25.6)) / (2 * 1.5 * 1.5))
            val v = (10 + noise + star).toInt().coerceAtMost(255)
            image.setRGB(x, y, (v shl 16) or (v shl 8) or v)
        }
        val path = Files.createTempFile("stars", ".png")
        ImageIO.write(image, "png", path.toFile())
        // The click lands two pixels off, in one-based FITS pixels.
        val rect = assertNotNull(PixelWindow.computeWindowRect(43.0, 28.0, 12, 80, 60))
        val window = assertNotNull(PixelWindow.loadWindow(path, rect))
        val (x, y) = assertNotNull(StarLocator.locateStar(window, 43.0, 28.0, 8.0))
        // The zero-based centre 40.3 becomes 41.3 in one-based pixels, so the centroid comes back
        // in the same one-based frame as the click.
        assertEquals(41.3, x, 0.2)
        assertEquals(26.6, y, 0.2)
        // An empty patch has no star to snap to.
        val empty = assertNotNull(PixelWindow.loadWindow(path, PixelWindow.computeWindowRect(8.0, 8.0, 6, 80, 60)!!))
        assertNull(StarLocator.locateStar(empty, 8.0, 8.0, 4.0))
    }
}
