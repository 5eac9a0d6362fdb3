package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals

class ConditionsReaderTest {
    @Test
    fun `a log's conditions sidecar is read into its observing nights, counting the lines it cannot use`() {
        val folder = createTempDirectory("cond")
        // The log itself is empty; only the sidecar sharing its base name is read. other.log is
        // never written to disk.
        val log = folder.resolve("night.log").also { it.writeText("") }
        // The second sample is past midnight but lands on the same observing night as the first.
        folder.resolve("night.conditions.jsonl").writeText(
            listOf(
                """{"type":"sample","time":"2026-07-21T23:00:00+02:00","cloudCoverPct":10,"humidityPct":80.5}""",
                """{"type":"sample","time":"2026-07-22T02:00:00+02:00","cloudCoverPct":"x"}""",
                """{"type":"safety","time":"2026-07-22T03:00:00+02:00","isSafe":false}""",
                """{"type":"safety","time":"2026-07-22T03:05:00+02:00"}""",
                """{"type":"dome","time":"2026-07-22T03:06:00+02:00"}""",
                "not json",
            ).joinToString("\n"),
        )
        val result = ConditionsReader.readAll(listOf(log, folder.resolve("other.log")))

        val night = result.nights.getValue(LocalDate.of(2026, 7, 21))
        assertEquals(2, night.samples.size)
        assertEquals(10.0, night.samples.first().cloudCoverPct)
        assertEquals(80.5, night.samples.first().humidityPct)
        // A non-numeric cloudCoverPct leaves that field null but keeps the sample.
        assertEquals(null, night.samples.last().cloudCoverPct)
        assertEquals(false, night.safety.single().isSafe)
        // Three of the six lines are used. The rest are tallied under unnamed: one as unknown and
        // two as skipped.
        assertEquals(1, result.unnamed.unknownLines)
        assertEquals(2, result.unnamed.skippedLines)
    }
}
