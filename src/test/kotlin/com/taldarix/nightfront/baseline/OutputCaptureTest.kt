/*
 * Checks that capture runs a block with System.out and System.err redirected. It must put the
 * original streams back even when the block throws, and return the thrown error with a null value
 * beside the captured text of each stream.
 */
package com.taldarix.nightfront.baseline

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class OutputCaptureTest {
    @Test
    fun `a block that throws hands back its output and error, and the real streams come back`() {
        val out = System.out
        val err = System.err
        val failure = IllegalStateException("solve failed")
        val result = capture<Int> {
            println("Starting MOGA")
            System.err.println("warn")
            throw failure
        }
        assertSame(out, System.out)
        assertSame(err, System.err)
        assertEquals(null, result.value)
        assertSame(failure, result.error)
        // Line endings are normalised so the comparison also holds where println writes \r\n.
        assertEquals("Starting MOGA\n" to "warn\n", result.stdout.replace("\r\n", "\n") to result.stderr.replace("\r\n", "\n"))
    }
}
