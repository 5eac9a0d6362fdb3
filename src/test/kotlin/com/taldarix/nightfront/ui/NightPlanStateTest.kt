/*
 * Drives the Schedule page's nightly plan through AnalysisState. A two-target config is loaded
 * from a file, and then either the GA planner runs and its schedule is exported, or the
 * feasibility check runs. The Unconfined scope starts launched work on the test thread, and
 * runBlocking joins the returned job before any result is read.
 */
package com.taldarix.nightfront.ui

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** The Schedule page's nightly plan: ▶ GA plans the open config, Export Sequence… writes its nights. */
class NightPlanStateTest {
    /**
     * planNights 2, counted from nightDate, gives the two nights that both the export and the
     * feasibility report cover.
     */
    private val config = """
        {"location": {"latitude": 50.0, "longitude": 10.0, "timezoneId": "UTC"},
         "nightDate": "2026-01-15", "forecastProviderId": "stub", "planNights": 2,
         "gaGenerations": 3, "gaPopulationSize": 8,
         "targets": [
           {"name": "NGC 7000", "raDeg": 314.7, "decDeg": 44.3,
            "filters": [{"type": "Ha", "subframes": 12, "exposureSeconds": 300}]},
           {"name": "M 31", "raDeg": 10.7, "decDeg": 41.3,
            "filters": [{"type": "L", "subframes": 20, "exposureSeconds": 120}]}
         ]}
    """.trimIndent()

    @Test
    fun `the planner's schedule of the config is exported one sequence a night`() {
        val dir = Files.createTempDirectory("night-plan").toFile()
        val state = AnalysisState(CoroutineScope(Dispatchers.Unconfined))
        // A null result from loadFile means the config loaded.
        assertNull(state.loadFile(File(dir, "rig.json").apply { writeText(config) }))
        // Joining the job returned by run waits for the planner to finish before the schedule and
        // error are read.
        runBlocking { state.nightly.run().join() }
        assertNull(state.nightly.error)
        val schedule = assertNotNull(state.nightly.schedule)
        assertTrue(schedule.slots.any { it.isImaging })
        // The running flag is cleared once the run completes.
        assertEquals(false, state.optimizerRunning)

        val out = File(dir, "export").apply { mkdirs() }
        state.nightly.export(out)
        val summary = assertNotNull(state.nightly.exportSummary)
        assertEquals(false, summary.failed, summary.summary)
        assertTrue(summary.summary.startsWith("Exported 2 nights."), summary.summary)
        // Two nights give two sequence files, one per night, each named by its date.
        assertTrue(listOf("15", "16").all { File(out, "TargetsForTonight_2026-01-$it.json").isFile })
    }

    @Test
    fun `the nightly setup's check reports each target's feasibility over the config's nights`() {
        val state = AnalysisState(CoroutineScope(Dispatchers.Unconfined))
        assertNull(state.loadFile(File(Files.createTempDirectory("night-check").toFile(), "rig.json").apply { writeText(config) }))
        runBlocking { state.nightly.checkFeasibility().join() }
        // If the report is missing, feasibilityError becomes the failure message.
        val report = assertNotNull(state.nightly.feasibility, state.nightly.feasibilityError)
        assertEquals(2, report.nightCount)
        // Targets appear in config order.
        assertEquals(listOf("NGC 7000", "M 31"), report.targets.map { it.target.displayName })
    }
}
