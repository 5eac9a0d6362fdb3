/*
 * Checks ProjectRenamer.planRename. It returns either a Rename of the project folder to a sibling
 * with the new name, or a Refused with a reason. Names are trimmed first. Refusals cover the rig's
 * completed folder, an existing file of that name, an unchanged name, a name in the taken set, and
 * frames still in Inbox.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.ProjectRenamer.RenameResult
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

class ProjectRenamerTest {
    @Test
    fun `a rename moves the folder beside itself unless the rig reserves the name, a file or project holds it, or frames are in flight`() {
        val rigPath = createTempDirectory("nf-rename")
        val rig = RigFolder(rigPath, "Rig A")
        val project = ProjectFolder(rig, Files.createDirectories(rigPath.resolve("M31")), "M31")
        Files.writeString(rigPath.resolve("notes"), "x")
        fun plan(name: String, taken: Set<String> = emptySet(), inbox: Boolean = false) = ProjectRenamer.planRename(
            ProjectRenamer.Context(project, name, InboxRouting.RigLayout(rig, "Completed", ""), taken, inbox, false))

        // The spaces around the name are trimmed, so the target becomes rigPath/Andromeda.
        assertEquals(RenameResult.Rename(project.path, rigPath.resolve("Andromeda"), "M31", "Andromeda"), plan(" Andromeda "))
        // Lowercase "completed" still matches the layout's "Completed" folder, so the
        // reserved-name check ignores case.
        assertEquals(RenameResult.Refused("that is the rig's completed-projects folder"), plan("completed"))
        assertEquals(RenameResult.Refused("a file of that name already sits beside the rig's projects"), plan("notes"))
        // Once trimmed, "M31 " is the current name.
        assertEquals(RenameResult.Refused("M31 is already called that."), plan("M31 "))
        assertEquals(true, (plan("M33", taken = setOf("M33")) as RenameResult.Refused).reason.startsWith("M33 already exists in Rig A."))
        assertEquals(true, (plan("M33", inbox = true) as RenameResult.Refused).reason.startsWith("M31 still has frames in Inbox"))
    }
}
