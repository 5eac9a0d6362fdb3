/*
 * Sets up a completed target M 31, a catalog name pattern and a single processing project already
 * matched to "M 31". TargetActions.completeTarget finds that project by the target's name and
 * switches the ScreenState to Processing. It also widens the selection to include Completed and
 * points moonProfile at the project's folder.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.ProjectFolder
import com.taldarix.nightfront.processing.ProjectMatcher
import com.taldarix.nightfront.processing.RigFolder
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TargetActionsTest {
    @Test
    fun `a completed target's project, read from the catalog, opens in Processing under Completed`() = runBlocking {
        val state = AnalysisState(this)
        state.edit {
            it.copy(targets = listOf(TargetConfig(name = "M 31", raDeg = 10.68, decDeg = 41.27, targetId = "t1", completedAtUtc = "2026-01-01T00:00:00Z")))
        }
        // \s* lets the pattern accept "M 31" and "M31" alike, with the prefix letter and the
        // number captured separately.
        state.useCatalog(Regex("""^(M)\s*(\d+)$"""))
        val rig = RigFolder(Path.of("rigs", "A"), "A")
        val folder = ProjectFolder(rig, rig.path.resolve("M31"), "M31")
        val match = ProjectMatcher.ProjectMatch(folder, "M 31", ProjectMatcher.MatchKind.OBJECT, emptyList())
        // The project's counts of online-only and failed items are zero and its lists are empty,
        // so only the match to "M 31" matters.
        state.catalog.projects = listOf(ProjectView(RigView(rig, ProcessingIndex(), null, null), folder, match, "M 31", emptyList(),
            localMasters = emptyList(), associations = emptyList(), onlineOnly = 0, failed = 0))
        val screen = ScreenState(state, this)
        // true means a project for the name was found and opened.
        assertTrue(TargetActions.completeTarget(screen, "M 31"))
        assertEquals(setOf(ProjectStatus.ACTIVE, ProjectStatus.COMPLETED), screen.selection)
        assertEquals(FolderKey.Project(folder.path.toString()), screen.moonProfile)
        assertEquals(NavSection2.Processing, screen.section)
    }
}
