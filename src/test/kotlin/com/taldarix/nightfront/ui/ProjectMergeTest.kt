/*
 * Plans and carries out a merge of "M31 old" into "M31", two projects of the same target in one
 * rig, and checks that the light file ends up at the same relative path in the receiving project.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.ProjectFolder
import com.taldarix.nightfront.processing.ProjectMatcher
import com.taldarix.nightfront.processing.ProjectMerger
import com.taldarix.nightfront.processing.RigFolder
import com.taldarix.nightfront.ui.pages.carryOutMerge
import com.taldarix.nightfront.ui.pages.planMerge
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertTrue

class ProjectMergeTest {
    @Test
    fun `merging a project moves its lights into the other project of its target`() = runBlocking {
        val rig = RigView(RigFolder(Files.createTempDirectory("rig"), "Rig A"), ProcessingIndex(), null, null)
        val (from, into) = listOf("M31 old", "M31").map { name ->
            val folder = ProjectFolder(rig.folder, Files.createDirectories(rig.folder.path.resolve(name).resolve("Originals")).parent, name)
            ProjectView(rig, folder, ProjectMatcher.ProjectMatch(folder, "M31", ProjectMatcher.MatchKind.OBJECT, emptyList()), "M31",
                emptyList(), localMasters = emptyList(), associations = emptyList(), onlineOnly = 0, failed = 0)
        }
        Files.writeString(Files.createDirectories(from.folder.path.resolve("Originals").resolve("Ha")).resolve("l1.fits"), "light")
        val merge = planMerge(from, into) as ProjectMerger.MergeResult.Merge
        // carryOutMerge reports how many files moved out of how many were planned, here one of
        // one.
        assertTrue(carryOutMerge(merge).startsWith("Moved 1 of 1"))
        // The Ha subfolder under Originals is kept in the destination.
        assertTrue(Files.isRegularFile(into.folder.path.resolve("Originals").resolve("Ha").resolve("l1.fits")))
    }
}
