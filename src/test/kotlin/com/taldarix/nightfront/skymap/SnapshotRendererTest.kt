/*
 * Builds a synthetic star picture from a known pose, writes it as a PNG, and checks that
 * SnapshotRenderer.render recovers that pose from a start that is slightly off. The same 500
 * catalogue vectors are painted into the image through PlateSolver3.projectCatalog and handed to
 * the renderer inside a RefineResult, so the stars it matches are exactly the ones drawn. The same
 * file is then rendered with a wrong width and with a cancel callback to reach the other two
 * outcomes.
 */
package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.math.exp
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class SnapshotRendererTest {
    @Test
    fun `a picture snaps onto the catalogue stars from a nearby start pose`() {
        val truth = PlacementPose(83.8, -5.4, 10.0, 3.0)
        val wcs = truth.toTanWcs(500, 400)!!
        val random = Random(3)
        val catalog = DoubleArray(3 * 500)
        for (i in 0 until 500) {
            // Stars are scattered within ±0.2° in RA and ±0.16° in Dec of the centre, and each
            // unit vector fills three consecutive slots of the flat catalogue array.
            TangentPlane.toVector(83.8 + (random.nextDouble() - 0.5) * 0.4, -5.4 + (random.nextDouble() - 0.5) * 0.32)
                .copyInto(catalog, 3 * i)
        }
        val image = BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB)
        // The background is 20 to 22 counts per pixel, indexed row first as level[y][x].
        val level = Array(400) { DoubleArray(500) { 20.0 + random.nextDouble() * 2 } }
        for (star in PlateSolver3.projectCatalog(catalog, wcs, 0.0)) {
            val flux = 60.0 + random.nextDouble() * 150
            // Each star is painted as a Gaussian of sigma 1 px over a 9 x 9 box around its
            // projected position, and box pixels that fall outside the frame are skipped.
            for (y in (star[1].toInt() - 4)..(star[1].toInt() + 4)) for (x in (star[0].toInt() - 4)..(star[0].toInt() + 4)) {
                if (x in 0 until 500 && y in 0 until 400) {
                    level[y][x] += flux * exp(-((x - star[0]) * (x - star[0]) + (y - star[1]) * (y - star[1])) / 2.0)
                }
            }
        }
        for (y in 0 until 400) for (x in 0 until 500) {
            // Values above 255 are clipped so that bright cores saturate instead of spilling into
            // the bits of the neighbouring colour channel.
            val v = level[y][x].toInt().coerceAtMost(255)
            image.setRGB(x, y, (v shl 16) or (v shl 8) or v)
        }
        val path = Files.createTempFile("snap", ".png")
        ImageIO.write(image, "png", path.toFile())
        val refined = RefineResult(catalog, false, null,
            HipsSurvey("T", "T", "curated", emptyList(), null, "equatorial", 3, 9, 512, "jpg", 1.0, "T", group = "g"), 9, emptyMap(), 0, 0, 0)

        // The start is off by 0.01° in RA and 0.8° in position angle, so the snap has to correct
        // both.
        val start = truth.copy(raDeg = 83.81, paDeg = 10.8)
        val snapped = assertIs<SnapOutcome.Snapped>(SnapshotRenderer.render(path, 500, 400, start, refined))
        assertEquals("stars", snapped.method)
        assertEquals(83.8, snapped.pose.raDeg, 2e-4)
        assertEquals(-5.4, snapped.pose.decDeg, 2e-4)
        assertEquals(10.0, snapped.pose.paDeg, 0.05)
        // A width of 600 does not match the 500-pixel file, and the result must be Unreadable
        // rather than a pose.
        assertIs<SnapOutcome.Unreadable>(SnapshotRenderer.render(path, 600, 400, start, refined))
        assertIs<SnapOutcome.Cancelled>(SnapshotRenderer.render(path, 500, 400, start, refined, isCancelled = { true }))
    }
}
