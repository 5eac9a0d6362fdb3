/*
 * Round-trips CalibratedFormLedger.writeLedger and loadLedger. The per-frame maps and the time
 * written for one light come back equal as a Recorded value.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.time.Instant
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CalibratedFormLedgerTest {
    @Test
    fun `the ledger reads back each frame's form, and an empty or other-version ledger records nothing`() {
        val dir = createTempDirectory("nf-ledger")
        val light = dir.resolve("a.fits")
        val at = Instant.parse("2026-03-01T22:00:00Z")
        assertNull(CalibratedFormLedger.writeLedger(dir, mapOf(light to FrameForm.DEBAYERED), mapOf(light to 5L),
            mapOf(light to RecordedMasters()), at, mapOf(light to 2)))
        assertEquals(CalibratedFormLedger.Recorded(mapOf(light to FrameForm.DEBAYERED), mapOf(light to 5L),
            mapOf(light to RecordedMasters()), at, mapOf(light to 2)), CalibratedFormLedger.loadLedger(dir))

        val empty = createTempDirectory("nf-ledger-empty")
        // With every map empty and no time, writeLedger returns null and leaves no
        // calibrated-form.json behind.
        assertNull(CalibratedFormLedger.writeLedger(empty, emptyMap(), emptyMap(), emptyMap(), null, emptyMap()))
        assertEquals(false, Files.exists(empty.resolve("calibrated-form.json")))
        // A hand-written ledger whose version field is 2 loads as an empty Recorded, so its forms
        // entry is ignored rather than read.
        Files.writeString(empty.resolve("calibrated-form.json"), """{"version":2,"forms":{"x":"debayered"}}""")
        assertEquals(CalibratedFormLedger.Recorded(emptyMap(), emptyMap()), CalibratedFormLedger.loadLedger(empty))
    }
}
