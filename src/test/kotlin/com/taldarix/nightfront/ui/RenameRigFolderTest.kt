/*
 * Stores one sub header row under the label "Rig A" in the local store, renames the rig's folder
 * to "Rig B" with RenameRigFolder, then checks that the folder moved and the rows under the old
 * label are gone. The rename reports its outcome through a CompletableDeferred, which is awaited
 * after the reviewer's coroutineScope has finished.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.RigFolder
import com.taldarix.nightfront.store.LocalStore
import com.taldarix.nightfront.store.RowSync
import com.taldarix.nightfront.store.SubHeaderRow
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RenameRigFolderTest {
    @Test
    fun `renaming a rig folder moves it and forgets the sub records kept under its old label`() = runBlocking {
        val home = System.getProperty("user.home")
        // The local store opens under user.home, so a temporary home keeps the real store
        // untouched.
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        try {
            // Only the object M31, filter Ha and 300 s exposure are set; the rest are null, false
            // or an empty JSON object.
            val row = SubHeaderRow(1L, null, null, null, "M31", null, "Ha", 300.0, null, null, null, null, null,
                null, null, null, null, null, null, null, false, "{}")
            val store = LocalStore.openDefault()!!
            // The row is written under the scope and label "Rig A", the same label the rename is
            // told to forget.
            store.write { RowSync.ScopedSync("Rig A").syncRows(it, "Rig A", listOf(row), 0L) }
            val root = Files.createTempDirectory("rigs")
            val rig = RigView(RigFolder(Files.createDirectories(root.resolve("Rig A")), "Rig A"), ProcessingIndex(), null, null)
            val done = CompletableDeferred<Boolean>()
            coroutineScope {
                val reviewer = BlinkReviewer(this, {}, {}, {}, {}, {}, { null }, {})
                // The new name comes first and the old label "Rig A" last.
                RenameRigFolder(rig, reviewer, "Rig B", done, "Rig A").start()
            }
            assertTrue(done.await())
            assertTrue(Files.isDirectory(root.resolve("Rig B")) && Files.notExists(root.resolve("Rig A")))
            // Loading keys for the old label must give an empty list after the rename.
            assertEquals(emptyList(), store.read { RowSync.ScopedSync("Rig A").loadKeys(it, "Rig A") })
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
