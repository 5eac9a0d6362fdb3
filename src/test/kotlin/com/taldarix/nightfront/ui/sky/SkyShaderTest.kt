/*
 * Checks that SkyShader compiles its SkSL at most once. Source that fails to compile returns null
 * on every call and is logged a single time, while valid source returns the same effect object
 * each time.
 */
package com.taldarix.nightfront.ui.sky

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SkyShaderTest {
    @Test
    fun `SkSL that cannot compile is refused and logged once, SkSL that can is compiled once`() {
        val logged = mutableListOf<String>()
        val broken = SkyShader("broken", "half4 main(float2 p) { return undefinedThing; }", log = { logged += it })
        assertNull(broken.compile())
        // Calling compile again on the broken shader still returns null and adds no second log
        // line.
        assertNull(broken.compile())
        assertEquals(1, logged.size)
        assertTrue(logged.single().startsWith("The sky shader \"broken\" is unavailable"), logged.single())

        val plain = SkyShader("plain", "half4 main(float2 p) { return half4(1); }", log = { logged += it })
        val effect = assertNotNull(plain.compile())
        // The same effect instance comes back, so the compiled result is cached, and the log stays
        // at one line.
        assertSame(effect, plain.compile())
        assertEquals(1, logged.size)
    }
}
