package com.taldarix.nightfront.export

import com.taldarix.nightfront.astro.StellarMotion
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class ShiftedOrbitTest {
    @Test
    fun `a host star moves along its proper motion to the night's epoch, once`() {
        // 3600 mas/yr in Dec from a J2000 epoch: ten Julian years later the star stands 0.01 degree north.
        val host = ShiftedOrbit(10.0, 20.0, 1.2, emptyList(), StellarMotion(0.0, 3600.0, 2000.0))
        val moved = host.withOffset(10 * 31_557_600.0)
        assertEquals(20.01, moved.decDeg!!, 1e-9)
        assertEquals(10.0, moved.raDeg!!, 1e-9)
        assertSame(moved, moved.withOffset(10 * 31_557_600.0))
        assertSame(host, host.withOffset(Double.NaN))
    }
}
