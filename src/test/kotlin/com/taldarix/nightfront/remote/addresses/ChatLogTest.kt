/*
 * Checks that ChatLog's since positions count every message ever received, not slots in its
 * bounded buffer.
 */
package com.taldarix.nightfront.remote.addresses

import kotlin.test.Test
import kotlin.test.assertEquals

class ChatLogTest {
    @Test
    fun `a since position names the same entry after older entries are evicted`() {
        val log = ChatLog(capacity = 3)
        (0 until 5).forEach { log.onMessage("line $it") }
        fun since(seq: Int) = log.entriesSince(seq).map { (it as ChatLog.Line).text }
        assertEquals(listOf("line 3", "line 4"), since(3))
        assertEquals(listOf("line 2", "line 3", "line 4"), since(0))
        assertEquals(emptyList(), since(10))
    }
}
