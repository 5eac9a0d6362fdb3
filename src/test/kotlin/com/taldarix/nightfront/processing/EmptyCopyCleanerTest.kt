/*
 * Walks one rig through three steps. It lists projects, finds a leftover copy folder beside a
 * project that lives under Active, and removes that copy with EmptyCopyCleaner only once it holds
 * nothing but its project marker. It ends with the rig-wide duplicate-name message from
 * ProjectNameCheck.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EmptyCopyCleanerTest {
    @Test
    fun `an empty copy beside its moved project is listed apart, refused while it holds files, then removed`() {
        val rigPath = Files.createTempDirectory("rig")
        val layout = InboxRouting.RigLayout(RigFolder(rigPath, "Rig"), completedFolder = "Completed", folderLayout = "managed")
        Files.writeString(Files.createDirectories(rigPath.resolve("Active/M31")).resolve("m31.fits"), "x")
        val copy = Files.createDirectories(rigPath.resolve("M31"))
        Files.writeString(copy.resolve(".nightfront-project.json"), "{}")
        Files.writeString(copy.resolve("notes.txt"), "n")
        Files.createDirectories(rigPath.resolve("Orion"))

        // M31 lives under Active, so it is reported ACTIVE; Orion has no such place and gets a
        // null status.
        val projects = listEntries(layout.rig, layout.libraryFolder, layout.completedFolder, layout.folderLayout)
        assertEquals(listOf("M31" to FolderState.ACTIVE, "Orion" to null), projects.map { it.name to it.status })
        // The root-level M31 that holds a marker is the linked leftover, and its otherFiles lists
        // everything except that marker.
        val leftover = listLinkedEntries(layout.rig, layout.libraryFolder, layout.completedFolder, layout.folderLayout).single()
        assertEquals(listOf("notes.txt"), leftover.otherFiles)
        // While notes.txt remains, removal is refused with a message that counts the other files.
        assertTrue(EmptyCopyCleaner.tryRemoveEmptyCopy(leftover, layout)!!.contains("holds 1 other file(s)"))

        Files.delete(copy.resolve("notes.txt"))
        assertNull(EmptyCopyCleaner.tryRemoveEmptyCopy(leftover, layout))
        assertTrue(!Files.exists(copy))
        // The padded name is trimmed before the check, and the message names the rig.
        assertEquals(
            "Orion is already a project in Rig — a name can be used only once across the rig's Active and Planned " +
                "projects. Rename one of them first.",
            ProjectNameCheck.conflictMessage(" Orion ", layout),
        )
    }
}
