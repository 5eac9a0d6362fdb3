/*
 * Tests the Schedule page's state against a config written to a temporary directory. loaded()
 * writes a one-target config and loads it into a fresh AnalysisState, and each test then drives
 * the seasonal planner, a site switch or the plan editor. The seasonal tests open a second
 * AnalysisState on the same file, so the only thing the two states share is what was saved to
 * disk. Launched work is awaited with runBlocking and join. The editor test runs the nightly plan
 * before openOrCopy and takes its first block from the editor's active variant.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.scheduler.SearchEffort
import com.taldarix.nightfront.ui.components.DragMode
import com.taldarix.nightfront.ui.components.NightTimeAxis
import com.taldarix.nightfront.ui.components.applyDrag
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** The Schedule page's seasonal plan and plan editor over a loaded config. */
class SchedulePlansTest {
    /**
     * One site at 50° N, 10° E in UTC with a clear fraction of 0.5 in all twelve months, one plan
     * night, and a small search of 3 generations over a population of 8. The single target, M 31,
     * needs at least 30 minutes; the editor test relies on that minimum.
     */
    private val config = """
        {"location": {"latitude": 50.0, "longitude": 10.0, "timezoneId": "UTC",
                      "climateProfile": {"monthlyClearFraction": [0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5], "fetchedAtEpochSec": 0}},
         "nightDate": "2026-01-15", "forecastProviderId": "stub", "planNights": 1,
         "gaGenerations": 3, "gaPopulationSize": 8,
         "targets": [
           {"name": "M 31", "raDeg": 10.7, "decDeg": 41.3, "minimumImagingTimeMinutes": 30,
            "filters": [{"type": "L", "subframes": 20, "exposureSeconds": 120}]}
         ]}
    """.trimIndent()

    /**
     * Each call makes its own temporary directory, so plan files written by one test are never
     * seen by another. loadFile returns null on success, so any returned error fails the test
     * here.
     */
    private fun loaded(): AnalysisState {
        val dir = Files.createTempDirectory("schedule-plans").toFile()
        val state = AnalysisState(CoroutineScope(Dispatchers.Unconfined))
        assertNull(state.loadFile(File(dir, "rig.json").apply { writeText(config) }))
        return state
    }

    @Test
    fun `the seasonal plan divides the config's targets over the horizon's nights and is saved beside the config`() {
        val state = loaded()
        val seasonal = state.seasonal
        // A one-month horizon is expected to cover 28 to 31 nights, which is what the assertion on
        // plan.horizon.nights allows.
        seasonal.setHorizonMonths(1)
        seasonal.selectEffortLevel(SearchEffort.FAST)
        // runSeasonalPlan returns a Job, and join waits until the run, including its save, has
        // finished.
        runBlocking { seasonal.runSeasonalPlan().join() }
        assertNull(seasonal.seasonalError)
        val plan = assertNotNull(seasonal.seasonalPlan)
        assertTrue(plan.horizon.nights in 28..31)
        assertTrue(plan.allocations.sumOf { it.allocatedSec } > 0.0)
        assertTrue(seasonal.seasonalScores.isNotEmpty())
        // The flag is already false right after the run, so the run itself writes the plan beside
        // the config.
        assertFalse(seasonal.hasUnsavedPlans)

        // Reopening the config shows the saved plan.
        val reopened = AnalysisState(CoroutineScope(Dispatchers.Unconfined))
        // The reopened state sees only the file on disk, so every value it shows has been read
        // back from the saved plan.
        assertNull(reopened.loadFile(state.file!!))
        val shown = assertNotNull(reopened.seasonal.seasonalPlan)
        assertEquals(plan.horizon.startDate, shown.horizon.startDate)
        assertEquals(plan.allocations.map { it.night to it.allocatedSec }, shown.allocations.map { it.night to it.allocatedSec })
        // allocatedSec sums the allocations for one target, here the first and only target, and
        // must survive the round trip unchanged.
        assertEquals(plan.allocatedSec(plan.horizon.targets[0]), shown.allocatedSec(shown.horizon.targets[0]))
        assertEquals(seasonal.seasonalBestScore, reopened.seasonal.seasonalBestScore)
        // The horizon setting of 1 month is restored along with the plan.
        assertEquals(1, reopened.seasonal.horizonMonths)
        assertFalse(reopened.seasonal.hasUnsavedPlans)
    }

    @Test
    fun `a plan run for another site than home is kept in that site's plan file`() {
        val state = loaded()
        // The site's JSON is the same as the config's own location, so the two entries below
        // differ only in their ids.
        val site = """{"latitude": 50.0, "longitude": 10.0, "timezoneId": "UTC", "climateProfile":
            {"monthlyClearFraction": [0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5], "fetchedAtEpochSec": 0}}"""
        val file = state.file!!
        // replaceFirst("{") inserts homeSiteId and the two sites at the start of the top-level
        // object and keeps every other field.
        file.writeText(config.replaceFirst("{", """{"homeSiteId": "home", "sites": [{"id": "home", "location": $site}, {"id": "dark", "location": $site}],"""))
        assertNull(state.loadFile(file))
        assertNull(state.switchSite("dark"))
        state.seasonal.setHorizonMonths(1)
        runBlocking { state.seasonal.runSeasonalPlan().join() }
        // A plan for a site other than home goes to rig.seasonal-plan.<site id>.json. The
        // home-named file must not exist, so nothing was written for home.
        assertTrue(File(file.parentFile, "rig.seasonal-plan.dark.json").isFile)
        assertFalse(File(file.parentFile, "rig.seasonal-plan.json").exists())

        // Opened at home, the config has no plan; switching to the site shows its plan.
        val reopened = AnalysisState(CoroutineScope(Dispatchers.Unconfined))
        assertNull(reopened.loadFile(file))
        assertNull(reopened.seasonal.seasonalPlan)
        assertNull(reopened.switchSite("dark"))
        assertEquals(state.seasonal.seasonalPlan!!.allocations.size, reopened.seasonal.seasonalPlan?.allocations?.size)
        // A null reason means the plan read back is taken as current for the site it was made at.
        assertNull(reopened.seasonal.stalePlanReason)
    }

    @Test
    fun `a block resized in the editor keeps its target's minimum and undo restores it`() {
        val state = loaded()
        runBlocking { state.nightly.run().join() }
        state.openOrCopy()
        val editor = state.editor
        val variant = assertNotNull(editor.activeVariant)
        val block = variant.plan.blocks.first()
        val night = assertNotNull(editor.night)
        // The axis spans the night's twilight ranges and maps time to x over the 1000 px width
        // passed to applyDrag.
        val axis = NightTimeAxis.fromNights(night.twilightRanges)
        // Dragging the end far to the left stops at 30 minutes after the start.
        editor.updatePlan(applyDrag(variant.plan, block, DragMode.ResizeEnd, -10_000f, axis, 1000f, night))
        // 1800 s is the target's minimumImagingTimeMinutes of 30 times 60.
        assertEquals(1800L, editor.activeVariant!!.plan.blocks.single { it.id == block.id }.durationSec)
        // The compiled plan for the variant carries a diagnostic keyed by the resized block's id.
        assertTrue(editor.compiledPlans.getValue(variant.id).diagnostics.containsKey(block.id))
        editor.undo()
        // A single undo restores the whole plan as it was before the drag, not only the block.
        assertEquals(variant.plan, editor.activeVariant!!.plan)
    }
}
