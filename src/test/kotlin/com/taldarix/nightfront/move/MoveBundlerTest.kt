/*
 * Round-trips one config file through a move bundle. buildBundle writes the zip and a manifest
 * entry for the config. MoveBundle.open reads the zip back. MovePlanner.planRoots yields a page
 * per root, and the page for the config's folder root is unpacked by restoreTree into a different
 * folder. BundleVerifier must then accept the restored file, and reject it once its contents
 * change.
 */
package com.taldarix.nightfront.move

import java.nio.file.Files
import kotlinx.serialization.json.JsonObject
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MoveBundlerTest {
    @Test
    fun `a config carried in a bundle is planned onto another folder and verified there`() {
        val dir = Files.createTempDirectory("move")
        val configs = Files.createDirectories(dir.resolve("configs"))
        val config = Files.writeString(configs.resolve("m31.json"), """{"imagingSystemId":"rig-1","name":"M31"}""")
        val file = dir.resolve("move.zip")
        // The cast fails the test if export returns anything other than Written.
        val written = MoveBundler.buildBundle(
            ExportRequest(file, "1.0", "pc-a", includeGallery = false, configs = listOf(config), home = Files.createDirectories(dir.resolve("home"))),
        ) as ExportResult.Written
        val carried = written.manifest.configs.single()
        val bundle = (MoveBundle.open(file) as MoveBundle.OpenResult.Ok).bundle
        bundle.use {
            // The planner gets an empty JSON object and a predicate that always answers false. The
            // page is picked by matching its root id to the folderRootId recorded for the config.
            val page = MovePlanner.planRoots(it.manifest, it.entryNames, JsonObject(emptyMap()), it.manifest.os) { false }
                .single { page -> page.root.id == carried.folderRootId }
            val target = dir.resolve("elsewhere")
            assertTrue(it.restoreTree(page.restorePrefix!!, target) is MoveBundle.RestoreResult.Written)
            // Removing the page's restore prefix from the config's entry path gives the file's
            // place under the new folder.
            val restored = target.resolve(carried.entry!!.removePrefix(page.restorePrefix!!))
            assertTrue(BundleVerifier.matchesConfig(restored, carried))
            // The file is still present after this write, so rejection shows that the check looks
            // at content.
            Files.writeString(restored, "{}")
            assertFalse(BundleVerifier.matchesConfig(restored, carried))
        }
    }
}
