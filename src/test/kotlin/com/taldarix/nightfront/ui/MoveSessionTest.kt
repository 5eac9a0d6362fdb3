/*
 * Runs a bundle export and import end to end. MoveBundler writes a bundle that holds one config
 * file, and a MoveSession started on that bundle offers a restore step for the config's folder.
 * The test picks a restore folder and checks its validation and the answer built from it. It then
 * advances through the steps and expects the config written under the chosen folder.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.move.ExportRequest
import com.taldarix.nightfront.move.ExportResult
import com.taldarix.nightfront.move.MoveBundler
import com.taldarix.nightfront.move.MovePlanner
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MoveSessionTest {
    @Test
    fun `an imported bundle's config folder is restored as a copy into the folder chosen for it`() {
        val dir = Files.createTempDirectory("move-session")
        val configs = Files.createDirectories(dir.resolve("configs"))
        val config = Files.writeString(configs.resolve("m31.json"), """{"imagingSystemId":"rig-1","name":"M31"}""")
        val file = dir.resolve("move.zip")
        // The manifest entry for the config gives its folder root id and its path inside the
        // bundle.
        val carried = (MoveBundler.buildBundle(
            ExportRequest(file, "1.0", "pc-a", includeGallery = false, configs = listOf(config), home = Files.createDirectories(dir.resolve("home"))),
        ) as ExportResult.Written).manifest.configs.single()
        // The scope and io both use Dispatchers.Unconfined, so the session's work starts on the
        // calling thread. thisHost gives pc-b, a different host from the exporting pc-a.
        val session = MoveSession(CoroutineScope(Dispatchers.Unconfined), Files.createDirectories(dir.resolve("here")), thisHost = { "pc-b" }, io = Dispatchers.Unconfined)
        session.startMove(file)

        // Finds the restore page for the carried config's folder root.
        val page = (session.steps.filterIsInstance<MoveSession.Step.Root>().single { it.page.root.id == carried.folderRootId }).page
        val copy = dir.resolve("copy")
        session.chooseRestoreFolder(page, copy.toString())
        assertEquals(MovePlanner.Check.Status.OK, session.restoreValidations[page.root.id]?.status)
        assertIs<MovePlanner.RootChoice.Restore>(session.buildAnswers().roots[page.root.id])
        // Advances once for each step in the list.
        session.steps.forEach { _ -> session.advance() }

        assertIs<MovePlanner.Outcome.Done>(session.pendingDestination, session.status)
        // The file lands under the chosen folder at the entry's bundle path, minus the page's
        // restore prefix.
        assertTrue(Files.isRegularFile(copy.resolve(carried.entry!!.removePrefix(page.restorePrefix!!))))
        assertNull(session.status)
        session.close()
    }
}
