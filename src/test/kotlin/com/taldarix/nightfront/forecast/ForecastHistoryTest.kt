/*
 * Writes a forecast batch beside a plan file with ForecastHistory.writeHistory and reads it back
 * with loadHistory. The shared store is turned off through a system property before each test and
 * cleared afterward, so only the per-host file next to the plan is involved. Writing the same
 * batch a second time must be reported as DUPLICATE and still leave a single record.
 */
package com.taldarix.nightfront.forecast

import com.taldarix.nightfront.model.Location
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ForecastHistoryTest {
    @TempDir
    lateinit var dir: Path

    @BeforeTest
    fun noSharedStore() {
        System.setProperty("nightfront.sharedStore.disabled", "true")
    }

    @AfterTest
    fun restore() {
        System.clearProperty("nightfront.sharedStore.disabled")
    }

    @Test
    fun recordsAForecastBatchOnceAndReadsItBack() {
        val plan = Files.writeString(dir.resolve("plan.json"), "{}")
        // The site key rounds to two decimals and drops trailing zeros: 52.3456 becomes 52.35 and
        // 4.9012 becomes 4.9.
        val location = Location(52.3456, 4.9012, timezoneId = "UTC")
        val dusk = Instant.parse("2026-03-05T19:00:00Z").epochSecond
        val dawn = Instant.parse("2026-03-06T05:00:00Z").epochSecond
        // The slots fall 30 min before dusk, 30 min after dusk and exactly at dawn.
        val slots = listOf(
            ForecastSlot(dusk - 1800, 40, 3, 4, 10),
            ForecastSlot(dusk + 1800, 20, 3, 4, 10),
            ForecastSlot(dawn, 90, 3, 4, 10),
        )
        fun write() = ForecastHistory.writeHistory(
            plan, "open-meteo", null, "open-meteo", location, dusk - 3600, slots, listOf(dusk..dawn),
            recordedAt = dusk, writerHostId = "Lab PC",
        )

        val first = write()!!
        assertNull(first.message)
        assertEquals(ForecastHistory.WriteOutcome.WRITTEN, first.outcome)
        // The host id "Lab PC" appears in the file name lowercased, with its space turned into an
        // underscore.
        assertTrue(Files.exists(dir.resolve("plan.forecast-history.lab_pc.jsonl")))

        val load = ForecastHistory.loadHistory(plan)
        val record = load.records.single()
        assertEquals("52.35,4.9", record.siteKey)
        assertEquals(listOf("epoch", "cloud"), record.columns)
        val night = load.recordsForNight(LocalDate.parse("2026-03-05")).single().nights.single()
        // the slot half an hour before dusk reaches into the night; the one at dawn does not
        assertEquals(listOf(40, 20), night.slots.map { it.cloudPct })

        // Writing the same slots with the same recordedAt a second time adds nothing.
        assertEquals(ForecastHistory.WriteOutcome.DUPLICATE, write()!!.outcome)
        assertEquals(1, ForecastHistory.loadHistory(plan).records.size)
    }
}
