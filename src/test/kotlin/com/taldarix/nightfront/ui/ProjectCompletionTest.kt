/*
 * Runs completeProject on a one-project rig and checks what happens on success and on failure. On
 * success the target is marked completed and saved, the project moves under Completed, and the
 * chosen subfolder becomes a zip. On failure nothing moves. inHome gives each case a temporary
 * user.home, an AnalysisState holding an M31 target and a BlinkReviewer linked to that state. The
 * two cases differ only in whether the state was saved to a file before completing.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.notify.RunStatus
import com.taldarix.nightfront.processing.ArchivePlanner
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.ProjectFolder
import com.taldarix.nightfront.processing.ProjectMatcher
import com.taldarix.nightfront.processing.RigFolder
import com.taldarix.nightfront.ui.pages.completeProject
import com.taldarix.nightfront.ui.pages.planCompletion
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class ProjectCompletionTest {
    /**
     * The project folder holds a single file, Calibrated/a.fits, so there is one subfolder that
     * can be zipped.
     */
    private fun project(root: Path): ProjectView {
        val rig = RigFolder(Files.createDirectories(root.resolve("Rig A")), "Rig A")
        val folder = ProjectFolder(rig, Files.createDirectories(rig.path.resolve("M31")), "M31")
        Files.writeString(Files.createDirectories(folder.path.resolve("Calibrated")).resolve("a.fits"), "frame")
        val match = ProjectMatcher.ProjectMatch(folder, "M31", ProjectMatcher.MatchKind.FOLDER_NAME, emptyList())
        return ProjectView(RigView(rig, ProcessingIndex(), null, null), folder, match, "M31", emptyList(),
            localMasters = emptyList(), associations = emptyList(), onlineOnly = 0, failed = 0)
    }

    private fun <T> inHome(block: suspend (AnalysisState, BlinkReviewer) -> T): T = runBlocking {
        val home = System.getProperty("user.home")
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        try {
            coroutineScope {
                val state = AnalysisState(this)
                state.edit { it.copy(targets = listOf(TargetConfig(name = "M31", raDeg = 10.68, decDeg = 41.27))) }
                val reviewer = BlinkReviewer(this, {}, {}, {}, {}, {}, { null }, {})
                // Links the reviewer to this state; the cases read the target's completion back
                // from state.
                reviewer.model = state
                block(state, reviewer)
            }
        } finally {
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun `completing a project marks its target, moves it under Completed and zips the chosen folder`() = inHome { state, reviewer ->
        val root = Files.createTempDirectory("rigs")
        // Saving gives the state a current file; the second case skips this step and expects
        // completion to fail.
        state.save(root.resolve("night.json").toFile())
        val view = project(root)
        // planCompletion must return a Move plan for a project in the rig's root.
        val move = planCompletion(view, listOf(view)) as ArchivePlanner.ArchivePlan.Move
        assertEquals(RunStatus.SUCCEEDED, completeProject(reviewer, view, move, setOf("Calibrated")))
        val done = root.resolve("Rig A").resolve("Completed").resolve("M31")
        // The chosen Calibrated folder is replaced by Calibrated.zip in the completed project.
        assertTrue(Files.isRegularFile(done.resolve("Calibrated.zip")) && Files.notExists(done.resolve("Calibrated")))
        assertTrue(Files.isRegularFile(done.resolve(".nightfront-completed.txt")) && Files.notExists(view.folder.path))
        assertNotNull(state.targets.single().completedAtUtc)
        // The completion time is written into the saved file, not only held in memory.
        assertTrue(state.currentPath()!!.readText().contains("completedAtUtc"))
    }

    @Test
    fun `a target that cannot be saved stops the completion before anything moves`() = inHome { state, reviewer ->
        val view = project(Files.createTempDirectory("rigs"))
        val move = planCompletion(view, listOf(view)) as ArchivePlanner.ArchivePlan.Move
        // An empty folder set is passed; the failure comes before any move, so Calibrated stays in
        // place.
        assertEquals(RunStatus.FAILED, completeProject(reviewer, view, move, emptySet()))
        assertTrue(Files.isDirectory(view.folder.path.resolve("Calibrated")))
    }
}
