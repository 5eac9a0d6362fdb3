/*
 * fetchSummary writes a first line, dropped here, then one line per FileStamp. Each line gives the
 * row count with thousands separators and adds the skipped count only when it is not zero.
 * anyListFlagged is true because the asteroid stamp's last field is true.
 */
package com.taldarix.nightfront.ui

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SmallBodyTextTest {
    @Test
    fun `the fetch summary counts each list's rows and skipped numbers from its stamp`() {
        val snapshot = DiskSnapshot(
            "f", emptyList(),
            listOf(FileStamp("comet", "2026-05-12T00:00:00Z", 12345, 3, false), FileStamp("asteroid", "2026-05-12T00:00:00Z", 40, 0, true)),
            null,
        )
        val lines = SummaryText2.fetchSummary(snapshot).lines()
        assertEquals(listOf("Comets: 12,345 listed, 3 skipped (numbers that do not parse).", "Asteroids: 40 listed."), lines.drop(1))
        assertTrue(SummaryText2.anyListFlagged(snapshot))
    }
}
