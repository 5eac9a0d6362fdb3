/*
 * Tests the two OutlierRule cases against a group of per-frame levels. SKY_HAZE flags only frames
 * brighter than the group, while FLAT_LEVEL flags a departure in either direction.
 */
package com.taldarix.nightfront.ui.components

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class OutlierRuleTest {
    private val sky = floatArrayOf(1000f, 1010f, 990f, 1005f, 995f, 1400f)

    @Test
    fun `a sky frame stands out only when haze lifts it above the night`() {
        // Five of the six levels lie within 990..1010, so 1400 stands well clear of the group
        // while 1010 sits at its edge.
        assertTrue(OutlierRule.SKY_HAZE.isOutlying(1400f, sky))
        assertFalse(OutlierRule.SKY_HAZE.isOutlying(1010f, sky))
        // A darker sky is never haze.
        assertFalse(OutlierRule.SKY_HAZE.isOutlying(600f, sky))
        // Two frames are too few to judge.
        assertFalse(OutlierRule.SKY_HAZE.isOutlying(5000f, floatArrayOf(1000f, 5000f)))
    }

    @Test
    fun `a flat stands out when its level strays from the group's either way`() {
        val flats = floatArrayOf(20000f, 20400f, 19800f, 20100f)
        // 23000 and 17000 each lie about 3000 from a group spread over 19800..20400, one above and
        // one below.
        assertTrue(OutlierRule.FLAT_LEVEL.isOutlying(23000f, flats))
        assertTrue(OutlierRule.FLAT_LEVEL.isOutlying(17000f, flats))
        assertFalse(OutlierRule.FLAT_LEVEL.isOutlying(20400f, flats))
    }
}
