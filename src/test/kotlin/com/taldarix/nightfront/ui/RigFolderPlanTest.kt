/*
 * Builds a rig with folders in several states, makes a folder plan for three active targets and
 * runs it. The plan creates M31, moves Planned/M42 to Active, brings M51 back from Completed and
 * sets aside M1, whose target is not in the list. It then checks the folders, the index links and
 * that a second plan has no lines. Project folders carry identity markers whose ids the saved
 * index links to target ids.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.FolderScans
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.ProjectIdentity
import com.taldarix.nightfront.processing.ProjectLink
import com.taldarix.nightfront.processing.RigFolder
import com.taldarix.nightfront.processing.RigIndexStore
import com.taldarix.nightfront.ui.pages.planRigFolders
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RigFolderPlanTest {
    /**
     * Every target is ACTIVE; completed is false unless given.
     */
    private fun target(name: String, id: String, completed: Boolean = false) =
        FolderScans.Target(id, name, null, null, "ACTIVE", completed, null)

    @Test
    fun `a rig's folder plan creates, adopts, restores and sets aside project folders, and a second plan finds nothing to do`() {
        val (m51Id, m1Id) = List(2) { UUID.randomUUID().toString() }
        val rig = RigFolder(Files.createTempDirectory("rig"), "Rig A")
        Files.createDirectories(rig.path.resolve("Active"))
        Files.createDirectories(rig.path.resolve("Planned").resolve("M42"))
        val m51 = Files.createDirectories(rig.path.resolve("Completed").resolve("M51"))
        val old = Files.createDirectories(rig.path.resolve("Active").resolve("M1"))
        ProjectIdentity.writeMarker(m51, ProjectIdentity.Marker(m51Id, "M51"))
        ProjectIdentity.writeMarker(old, ProjectIdentity.Marker(m1Id, "M1"))
        // Under the "managed" layout the index links M51's id to t51 and M1's id to t1; t1 is not
        // among the targets below.
        RigIndexStore.saveIndex(rig, ProcessingIndex(folderLayout = "managed",
            projects = mapOf(m51Id to ProjectLink("M51", targetId = "t51"), m1Id to ProjectLink("M1", targetId = "t1"))))
        // M31 has no folder, M42's folder is under Planned and M51's is under Completed.
        val targets = listOf(target("M31", "t31"), target("M42", "t42"), target("M51", "t51"))

        val plan = planRigFolders(rig, targets)
        // Five lines are expected; the lines are printed if the count differs.
        assertEquals(5, plan.lines.size, plan.lines.joinToString("\n"))
        val run = plan.task!!.run()
        assertEquals(emptyList(), run.failed)
        val active = rig.path.resolve("Active")
        assertTrue(listOf("M31", "M42", "M51").all { Files.isDirectory(active.resolve(it)) })
        // M1 goes under Unlinked, and M51's folder has left Completed.
        assertTrue(Files.isDirectory(rig.path.resolve("Unlinked").resolve("M1")) && Files.notExists(m51))
        assertEquals(setOf("M31", "M42", "M51"),
            RigIndexStore.load(rig).index.projects.values.mapNotNull { it.targetKey }.toSet())
        // Running the plan again on the result finds nothing to change.
        assertEquals(emptyList(), planRigFolders(rig, targets).lines)
    }
}
