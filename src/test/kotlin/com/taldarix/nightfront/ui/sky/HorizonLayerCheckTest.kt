/*
 * Covers the sky-shader self-check and the polygon fallback for the horizon. The first test parses
 * the --check-sky-shader argument, runs the check into a temp folder, and reads back its report
 * and frame image. The second samples a 240×180 grid and checks that the fallback path contains
 * exactly the points the horizon test calls occluded, away from the horizon line.
 */
package com.taldarix.nightfront.ui.sky

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class HorizonLayerCheckTest {
    @Test
    fun `the sky-shader check draws the horizon layer, writes its frame and passes`(@TempDir dir: Path) {
        val folder = dir.resolve("check")
        // The flag is found among other arguments, and its value becomes the output folder.
        assertEquals(folder, HorizonLayerCheck.parseShaderArg(arrayOf("--verbose", "--check-sky-shader=$folder")))
        // An empty value after the equals sign parses to null.
        assertNull(HorizonLayerCheck.parseShaderArg(arrayOf("--check-sky-shader=")))

        // A 0 result must come with a report whose last line ends in PASSED and which notes that
        // broken SkSL was refused.
        assertEquals(0, HorizonLayerCheck.runCheck(folder))
        val report = Files.readString(folder.resolve("report.txt"))
        assertTrue(report.trimEnd().endsWith("PASSED"), report)
        assertTrue(report.contains("broken SkSL refused"), report)
        assertTrue(Files.size(folder.resolve("frame.png")) > 0)
    }

    @Test
    fun `the polygon fallback shades what lies below the horizon floor`() {
        val view = HorizonShader.makeSkyState(240, 180)
        // A fixed location and a fixed timestamp keep the observer frame, and so the horizon, the
        // same on every run.
        val frame = com.taldarix.nightfront.astro.HorizonCalculator.observerPosition(HorizonShader.location, 1798000000L)
        val table = HorizonShader.defaultCriteria()
        val projection = SkyProjection.create(view, frame)
        val clip = HorizonPathBuilder.buildClip(view, frame, table)
        HorizonPathBuilder.buildPath(view, frame, table, clip).use { path ->
            var shaded = 0
            var clear = 0
            // Samples every 10 px starting at 5 px, 24 × 18 = 432 points in all.
            for (y in 5 until 180 step 10) for (x in 5 until 240 step 10) {
                val occluded = HorizonPathBuilder.isOccluded(view, frame, table, x.toDouble(), y.toDouble())
                // Points next to the horizon line may fall either side of the polygon's edge.
                val cover = HorizonShader.horizonBlend(x.toDouble(), y.toDouble(), projection, table, 0.0, 0.0)
                if (cover in 0.05..0.95) continue
                // Outside the blended band, the fallback polygon must contain a point exactly when
                // isOccluded says the point is below the floor.
                assertEquals(occluded, path.contains(x.toFloat(), y.toFloat()), "at $x,$y")
                if (occluded) shaded++ else clear++
            }
            // Both counts must be non-zero so the sample grid spans both sides of the horizon.
            assertTrue(shaded > 0 && clear > 0, "shaded $shaded, clear $clear")
        }
    }
}
