/*
 * Runs the full NightReportBuilder3.buildReport pass over one log and one plan file, checking both
 * the scorecard and how kept plan copies are matched. The plan file holds the text "not a plan". A
 * KeptPlanFile carries the SHA-256 of that same text but points to a file that does not exist. The
 * report must still produce the night's scorecard from the single 300-second light frame, and must
 * give exactly one warning, which names the kept copy.
 */
package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.store.HexDigests
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals

class NightReportBuilder3Test {
    private val exposure = "Category: Camera, Item: TakeExposure, ExposureTime 300, ImageType LIGHT, Filter: Ha"
    private fun run(time: String, verb: String) = "2026-07-21T$time.0000|INFO|SequenceItem.cs|Run|1|$verb $exposure"

    @Test
    fun `a full analysis run reads the night's log into scorecards, and skips a plan file kept as a copy`() {
        val dir = createTempDirectory("nina")
        val log = dir.resolve("20260721-215000-3.1.2.9001.log")
        log.writeText(listOf("---------- 2026-07-21T21:50:00 ----------", run("22:00:00", "Starting"), run("22:05:00", "Finishing"))
            .joinToString("\n"))
        val plan = dir.resolve("TargetsForTonight_2026-07-21.json")
        plan.writeText("not a plan")
        // This digest matches the plan file's bytes exactly, which is what ties the plan file to
        // the kept entry even though the kept file itself is gone.
        val kept = KeptPlanFile(dir.resolve("missing.json"), LocalDate.of(2026, 7, 21), "kept.json", null,
            HexDigests.hexSha256("not a plan".toByteArray()))
        val request = LogAnalysisRequest(listOf(log), listOf(plan), Location(45.0, 7.0), TwilightType.ASTRONOMICAL,
            ZoneOffset.UTC, OverheadCurrentValues(1.0, 2.0, 0.5, 3.0), null, keptPlans = listOf(kept))

        val snapshot = NightReportBuilder3.buildReport(request, time = LocalDateTime.of(2026, 7, 22, 12, 0))

        val card = snapshot.plans.single()
        assertEquals(LocalDate.of(2026, 7, 21), card.night)
        assertEquals(300.0, card.actualLightSec)
        // The kept copy cannot be read; the plan file itself is skipped as the same content.
        assertEquals(listOf("missing.json"), snapshot.warnings.map { it.substringBefore(":") })
        assertEquals(0, snapshot.lineCount)
    }
}
