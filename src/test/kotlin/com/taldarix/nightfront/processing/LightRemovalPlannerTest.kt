/*
 * Checks LightRemovalPlanner.planForFramePath, which maps a calibrated frame back to its original
 * light and plans moving that light into the ignored folder beside it. It refuses when the match
 * is ambiguous or missing, or when the folder is unnamed.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class LightRemovalPlannerTest {
    private val root = Path.of("/rig/M31")

    @Test
    fun `the original light of a calibrated frame moves into the ignored folder of its object folder`() {
        val light = LightRemovalPlanner.LightRef(root.resolve("Ha/m31_001.fits"), "M31")
        val other = LightRemovalPlanner.LightRef(root.resolve("OIII/m31_002.fits"), "M31")
        // The upper-case name M31_001_C.XISF still finds m31_001.fits, and the padded folder name
        // is trimmed to rejected.
        val plan = LightRemovalPlanner.planForFramePath(
            Path.of("/rig/M31/Calibrated/M31_001_C.XISF"), listOf(light, other), " rejected ", root, narrow = true,
        )
        assertIs<LightRemovalPlanner.RemovalPlan.Removal>(plan)
        assertEquals(root.resolve("Ha/rejected/m31_001.fits"), plan.destination)
    }

    @Test
    fun `ambiguous names, missing lights and an unnamed ignored folder are refused`() {
        val a = LightRemovalPlanner.LightRef(root.resolve("Ha/x.fits"), null)
        val b = LightRemovalPlanner.LightRef(root.resolve("OIII/x.fits"), null)
        val calibrated = Path.of("/rig/M31/Calibrated/x_c.xisf")
        // Two lights share the name x.fits, so the match is ambiguous.
        assertIs<LightRemovalPlanner.RemovalPlan.Refused>(LightRemovalPlanner.planForFramePath(calibrated, listOf(a, b), "rejected", root, narrow = false))
        assertIs<LightRemovalPlanner.RemovalPlan.Refused>(LightRemovalPlanner.planForFramePath(calibrated, emptyList(), "rejected", root, narrow = false))
        // A folder name of only spaces counts as unnamed.
        assertIs<LightRemovalPlanner.RemovalPlan.Refused>(LightRemovalPlanner.planForFramePath(calibrated, listOf(a), "  ", root, narrow = false))
    }
}
