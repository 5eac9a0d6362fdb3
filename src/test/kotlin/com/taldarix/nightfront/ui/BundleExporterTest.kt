/*
 * Exports an open tab into a move bundle and restores that bundle through MoveSession. Unconfined
 * dispatchers run each step inline, so every call has finished before the next assertion, and
 * user.home points at the temporary folder until it is restored. The exporter refuses a tab whose
 * config differs from its file. After a save with move = true, the export writes move.zip beside
 * the chosen target.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.mosaic.Workspace
import com.taldarix.nightfront.move.ExportResult
import com.taldarix.nightfront.move.MovePlanner
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs

class BundleExporterTest {
    @Test
    fun `an open tab's config is exported once saved and restored from the bundle`() {
        val home = System.getProperty("user.home")
        val dir = Files.createTempDirectory("bundle-export")
        System.setProperty("user.home", Files.createDirectories(dir.resolve("home")).toString())
        try {
            val scope = CoroutineScope(Dispatchers.Unconfined)
            val config = Files.createDirectories(dir.resolve("configs")).resolve("m31.json").toFile()
            config.writeText("""{"location":{"latitude":48.0,"longitude":11.0},"nightDate":"2026-01-10","targets":[],"imagingSystemName":"Refractor"}""")
            val tab = ScreenState(AnalysisState(scope), scope)
            assertEquals(null, tab.model.loadFile(config))
            val workspace = Workspace().apply { addSession(tab) }

            val exporter = BundleExporter(scope, workspace, Dispatchers.Unconfined)
            exporter.targetChosen(dir.resolve("move").toFile())
            exporter.runExport()
            // Loading minted the system's id, so the tab holds an edit its file does not.
            assertEquals(listOf("Save or revert m31.json first."), exporter.warnings)
            // Saving with move = true writes the minted id to the file, so the second export has
            // nothing to warn about.
            assertEquals(null, tab.model.saveTo(config, move = true))
            exporter.runExport()
            val written = assertIs<ExportResult.Written>(exporter.state, exporter.warnings.toString())
            assertEquals(dir.resolve("move.zip"), written.file)

            val session = MoveSession(scope, Files.createDirectories(dir.resolve("here")), thisHost = { "pc-b" }, io = Dispatchers.Unconfined)
            session.startMove(written.file)
            val carried = written.manifest.configs.single()
            // The config's folder root is found among the Root steps by the id the manifest gave
            // it.
            val page = session.steps.filterIsInstance<MoveSession.Step.Root>().single { it.page.root.id == carried.folderRootId }.page
            val copy = dir.resolve("copy")
            session.chooseRestoreFolder(page, copy.toString())
            // One advance per step walks the restore to its end.
            session.steps.forEach { _ -> session.advance() }
            assertIs<MovePlanner.Outcome.Done>(session.pendingDestination, session.status)
            // The restored file sits at the entry path with the page's restore prefix stripped,
            // and it carries the tab's imaging system id.
            assertContains(copy.resolve(carried.entry!!.removePrefix(page.restorePrefix!!)).toFile().readText(), "\"imagingSystemId\":\"${tab.model.systemId()}\"")
            session.close()
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
