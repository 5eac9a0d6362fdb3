/*
 * Covers two guards that run before calibration. refusalMessage uses a FrameLoader to compare
 * master levels with light levels, and fitsMasterRefusal refuses FITS masters for PixInsight. The
 * loader stub here makes the dark read brighter than every light.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NightFrontCalibrationTest {
    private val dark = Path.of("dark.xisf")
    private val lights = listOf(Path.of("l1.xisf"), Path.of("l2.xisf"))
    private val job = CalibrationJob(lights, masterBias = null, masterDark = dark, masterFlat = null)
    /**
     * The first FrameLevels value is 5000 for the dark and 1000 for each light, and the refusal
     * depends on that gap.
     */
    private val loader = FrameLoader { path ->
        LoadResult.Ok(FrameLevels(if (path == dark) 5000f else 1000f, 900f, 10f, 0f, 65535f))
    }

    @Test
    fun `a master brighter than its lights refuses the run unless the lights are waived or already checked`() {
        // Check with an empty set means no light counts as already checked, so the dark is
        // compared and its file name appears in the message.
        val message = assertNotNull(NightFrontCalibration.refusalMessage(listOf(job), LightCheckMode.Check(emptySet()), loader))
        assertTrue("dark.xisf" in message, message)
        // The same job passes when both lights are listed as checked, or when the check is left to
        // the dispatcher.
        assertNull(NightFrontCalibration.refusalMessage(listOf(job), LightCheckMode.Check(lights.toSet()), loader))
        assertNull(NightFrontCalibration.refusalMessage(listOf(job), LightCheckMode.CheckedByDispatcher, loader))
    }

    @Test
    fun `PixInsight refuses a FITS master and takes an XISF one`() {
        assertNotNull(PixInsightScriptWriter.fitsMasterRefusal(listOf(job.copy(masterFlat = Path.of("flat.fits")))))
        assertNull(PixInsightScriptWriter.fitsMasterRefusal(listOf(job)))
    }
}
