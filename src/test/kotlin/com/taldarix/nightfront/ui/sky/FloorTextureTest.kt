/*
 * Checks how a 360-entry horizon floor table is packed into texture bytes, and the CPU-side decode
 * and sampling that mirror it. The helper reads each degree back from two alpha bytes the way the
 * shader does, so encoding and decoding must agree for every degree.
 */
package com.taldarix.nightfront.ui.sky

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class FloorTextureTest {
    /** The floor the horizon shader reads for one degree: alpha of pixel 2i (high byte) and 2i+1 (low byte). */
    private fun shaderFloor(bytes: ByteArray, degree: Int): Double {
        // Each degree takes two RGBA pixels, 8 bytes. Byte 3 is the first pixel's alpha and byte 7
        // the second's.
        val hi = bytes[8 * degree + 3].toInt() and 0xFF
        val lo = bytes[8 * degree + 7].toInt() and 0xFF
        // The 16-bit value maps 0..65535 onto -90..90 degrees: 0 gives -90, 65535 gives 90, and
        // 32767.5 would give 0.
        return (hi * 256 + lo) / 65535.0 * 180.0 - 90.0
    }

    @Test
    fun `each degree of the floor is packed into two alpha bytes that decode as the CPU twin does`() {
        val table = DoubleArray(360) { -90.0 + it * 0.5 }
        // A NaN entry must decode to -90 and the out-of-range 120 to 90, as the asserts below
        // require.
        table[11] = Double.NaN
        table[12] = 120.0
        val bytes = FloorTexture.encodeTable(table)
        val twin = FloorTexture.decodeTable(table)
        for (degree in 0 until 360) assertEquals(twin[degree], shaderFloor(bytes, degree), 1e-9, "degree $degree")
        // Degree 10 holds -90 + 10 × 0.5 = -85. The tolerance is one 16-bit step, 180/65535
        // degrees.
        assertEquals(-85.0, twin[10], 180.0 / 65535.0)
        assertEquals(-90.0, twin[11])
        assertEquals(90.0, twin[12])
        // Only the alpha bytes carry data.
        assertTrue(bytes.indices.filter { it % 4 != 3 }.all { bytes[it] == 0.toByte() })
        // A table of 359 entries is refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { FloorTexture.encodeTable(DoubleArray(359)) }
    }

    @Test
    fun `sampling interpolates between whole degrees and wraps at 360`() {
        val table = DoubleArray(360) { it / 10.0 }
        // 12.5 lies halfway between entries 1.2 and 1.3, which gives 1.25.
        assertEquals(1.25, FloorTexture.sampleTable(table, 12.5), 1e-12)
        // 359.5 blends entry 359 (35.9) with entry 0 (0.0) across the wrap, giving 17.95. -0.5
        // wraps to the same point.
        assertEquals(17.95, FloorTexture.sampleTable(table, 359.5), 1e-12)
        assertEquals(17.95, FloorTexture.sampleTable(table, -0.5), 1e-12)
        // 720.25 wraps to 0.25, a quarter of the way from 0.0 to 0.1, which gives 0.025.
        assertEquals(0.025, FloorTexture.sampleTable(table, 720.25), 1e-12)
    }
}
