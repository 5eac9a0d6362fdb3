/*
 * Checks FrameReconciler.classify, which splits the masters of stacked lights into current and
 * missing against a reconciled list.
 */
package com.taldarix.nightfront.processing

import kotlin.test.Test
import kotlin.test.assertEquals

class FrameReconcilerTest {
    private fun master(filter: String, ranOver: List<Long>) =
        StackedMaster(StackUnit("M31", "1x1", filter), listOf("$filter.xisf"), ranOver, ranOver)

    @Test
    fun `frames of a missing master drop out of the stacked set, those of current masters stay`() {
        val ha = master("Ha", listOf(1L))
        val oiii = master("OIII", listOf(2L))
        val lights = StackedLights(dateObsMillis = listOf(1L, 2L, 3L), masters = listOf(ha, oiii))
        // The Reconciled value lists oiii, which classify reports as missing. Frame 2, stacked
        // only into oiii, leaves the set, while frame 3, in no master, stays.
        val view = FrameReconciler.classify(lights, FrameReconciler.Reconciled(listOf(oiii)))
        assertEquals(listOf(ha), view.current)
        assertEquals(listOf(oiii), view.missing)
        assertEquals(setOf(1L, 3L), view.stackedFrames)
    }
}
