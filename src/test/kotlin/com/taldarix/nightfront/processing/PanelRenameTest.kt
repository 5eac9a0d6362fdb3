/*
 * Builds a real rig on disk, with a project marker and an index that links the project to target
 * t1, then runs planRigFolders against target records. When the linked target's name differs from
 * the panel folder's name, the plan offers one rename. Running its task moves the folder together
 * with its frames, and planning again finds nothing to do.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.ui.pages.planRigFolders
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PanelRenameTest {
    @Test
    fun `the folder plan renames a mosaic's panel folders after its renamed panel, and then finds nothing to do`() {
        val id = UUID.randomUUID().toString()
        val rig = RigFolder(Files.createTempDirectory("rig"), "Rig A")
        val project = Files.createDirectories(rig.path.resolve("Active").resolve("M31"))
        val panel = Files.createDirectories(project.resolve("Calibrated").resolve("M31 Panel 1"))
        Files.writeString(panel.resolve("L_001.fit"), "x")
        ProjectIdentity.writeMarker(project, ProjectIdentity.Marker(id, "M31"))
        RigIndexStore.saveIndex(rig, ProcessingIndex(folderLayout = "managed",
            projects = mapOf(id to ProjectLink("m31", targetId = "t1"))))
        // t1's name now differs from the folder name in its last field, while t2's name and folder
        // agree, so only t1 should produce a rename.
        val targets = listOf(
            FolderScans.Target("t1", "Andromeda Panel 1", "m31", "M31", "ACTIVE", false, "M31 Panel 1"),
            FolderScans.Target("t2", "M31 Panel 2", "m31", "M31", "ACTIVE", false, "M31 Panel 2"),
        )

        val plan = planRigFolders(rig, targets)
        // One line per project names the project, the target and each old → new panel folder name.
        assertEquals(listOf("Rename the panel folders in Rig A\\Active\\M31 to match M31 (M31 Panel 1 \u2192 Andromeda Panel 1)."), plan.lines)
        assertEquals(emptyList(), plan.task!!.run().failed)
        // The frame inside the folder moved with it, under the new name.
        assertTrue(Files.exists(project.resolve("Calibrated").resolve("Andromeda Panel 1").resolve("L_001.fit")))
        assertEquals(emptyList(), planRigFolders(rig, targets).lines)
    }
}
