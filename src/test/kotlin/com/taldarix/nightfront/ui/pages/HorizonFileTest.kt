/*
 * Tests loadHorizon, which parses an azimuth/altitude file into the config's horizon and returns
 * null on success or a message when it refuses the file.
 */
package com.taldarix.nightfront.ui.pages

import com.taldarix.nightfront.ui.AnalysisState
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class HorizonFileTest {
    @Test
    fun `a horizon file becomes the config's horizon, and a file of one point is refused`() = runBlocking {
        val config = AnalysisState(this)
        val dir = Files.createTempDirectory("hrz")
        val good = dir.resolve("yard.hrz").toFile().apply { writeText("# az alt\n0 10\n180, 25\n") }
        // A space or a comma can separate a point's values, and the # line does not count as a
        // point. 90° lies halfway between 0° and 180°, so the altitude there is (10 + 25) / 2 =
        // 17.5.
        assertNull(loadHorizon(config, good))
        assertEquals(17.5, config.horizon!!.altitudeAt(90.0))
        val bad = dir.resolve("one.hrz").toFile().apply { writeText("90 5\n") }
        assertNotNull(loadHorizon(config, bad))
        // The refused file leaves the earlier horizon and its source path in place.
        assertEquals(good.path, config.horizon!!.sourcePath)
    }
}
