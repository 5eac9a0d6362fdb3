/*
 * Loads a rig configuration with one active and one planned target, then runs the planner's
 * Analyze twice. The first run ranks suggestions, and the second moves a chosen candidate. Analyze
 * returns a job that is joined before planner.state, presentedPlan and summary are read.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.catalog.SimbadResolver
import com.taldarix.nightfront.model.TargetCategory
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

/** The Targets page's Recommender tab: Analyze ranks the Planned targets that fill the Active ones' gaps, Move makes one Active. */
class RecommenderTest {
    /**
     * Andromeda has no category and Leo Triplet is PLANNED; both ask for 600 L subframes of 300 s.
     * Every month has a clear fraction of 0.5.
     */
    private val config = """
        {"location": {"latitude": 50.0, "longitude": 10.0, "timezoneId": "UTC",
                      "climateProfile": {"monthlyClearFraction": [0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5], "fetchedAtEpochSec": 0}},
         "nightDate": "2026-01-15",
         "targets": [
           {"name": "Andromeda", "raDeg": 10.7, "decDeg": 41.3, "filters": [{"type": "L", "subframes": 600, "exposureSeconds": 300}]},
           {"name": "Leo Triplet", "raDeg": 170.1, "decDeg": 13.1, "category": "PLANNED",
            "filters": [{"type": "L", "subframes": 600, "exposureSeconds": 300}]}
         ]}
    """.trimIndent()

    @Test
    fun `the recommender suggests the Planned target for the Active one's gap and Move makes it Active`() {
        // Dispatchers.Unconfined starts launched work right away on the calling thread.
        val state = AnalysisState(CoroutineScope(Dispatchers.Unconfined))
        // loadFile returns null when the file loads without error.
        assertNull(state.loadFile(File(Files.createTempDirectory("recommender").toFile(), "rig.json").apply { writeText(config) }))
        state.useCatalog(SimbadResolver.catalogIdPattern)
        val planner = state.planner

        runBlocking { assertNotNull(planner.analyze()).join() }
        // planner.errorMessage is shown as the failure message if Analyze did not end in Done.
        assertEquals(AnalysisController2.State.Done, planner.state, planner.errorMessage)
        val plan = assertNotNull(planner.presentedPlan)
        // With showAll false, only the planned target that fills the gap is listed.
        assertEquals(listOf("Leo Triplet"), CriteriaFactory.entriesFor(plan, showAll = false).map { it.session.title })
        assertEquals(false, planner.needsSnapshotRefresh)

        // The plan must have exactly one window, and a candidate must be found for it.
        val leo = assertNotNull(findCandidate(state, plan.windows.single()))
        runBlocking { assertNotNull(planner.analyze(leo)).join() }
        assertEquals(TargetCategory.ACTIVE, state.targets.single { it.name == "Leo Triplet" }.category)
        val summary = assertNotNull(planner.summary)
        assertEquals(listOf("Leo Triplet"), summary.movedNames)
        // After the move the remaining gap is shorter than before; summaryText is shown on
        // failure.
        assertTrue(summary.gapAfterSec < assertNotNull(summary.gapBeforeSec), planner.summaryText)
        // With the gap filled, no windows are left to suggest.
        assertTrue(assertNotNull(planner.presentedPlan).windows.isEmpty())
    }
}
