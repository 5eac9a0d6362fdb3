/*
 * Builds a post-system record from fixed rig settings with drizzle at scale 2. It then checks how
 * the sensor type sets the colour-lights flag and the resample value.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.skymap.PostSystem
import kotlin.test.Test
import kotlin.test.assertEquals

class BayerPatternResolverTest {
    private val drizzled = StackingSettings(drizzle = true, drizzleScale = 2.0)

    private fun record(sensor: BayerPatternResolver.SensorType) =
        BayerPatternResolver.buildFrameRecord("sys-1", "Rig", null, 2, CalibrationTool.PIXINSIGHT, drizzled, sensor)

    @Test
    fun `an unknown sensor is flagged only where an RGGB pattern would change the resample`() {
        // With an unknown sensor, the record keeps the drizzle scale 2.0 and flags colour lights
        // as possible. A mono sensor keeps the same scale without the flag.
        assertEquals(PostSystem("sys-1", "Rig", null, 2, 2.0, mayHaveColorLights = true), record(BayerPatternResolver.SensorType.Unknown))
        assertEquals(PostSystem("sys-1", "Rig", null, 2, 2.0, mayHaveColorLights = false), record(BayerPatternResolver.SensorType.Mono))
        // A known RGGB colour sensor brings the resample down from the drizzle scale of 2 to 1.
        assertEquals(1, record(BayerPatternResolver.SensorType.Color("RGGB")).resample)
    }
}
