/*
 * Drives the Move dialog's Compose state: showChooser, startExport and startImport set the mode
 * and open the dialog, while cancel stops any exporter, closes any importer and resets to the
 * chooser. The fields are mutableStateOf-backed, so composables that read them recompose on
 * change, and only this class can write them. Once the importer reports finished, startImport and
 * cancel both return without changing anything.
 */
package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.mosaic.Workspace
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * The Move dialog's state: whether it is open, which step it shows, and the export or import in
 * progress.
 */
internal class MoveBundleController(
    private val scope: CoroutineScope,
    private val host: Workspace,
) {
    companion object {
        /** The move-bundle file filter. */
        val bundleFormat = FileTypeFilter("NightFront move bundle", "zip")
    }

    /** Which step the Move dialog shows. */
    enum class Mode { Choose, Export, Import }

    var active by mutableStateOf(false)
        private set
    var mode by mutableStateOf(Mode.Choose)
        private set
    var exporter by mutableStateOf<BundleExporter?>(null)
        private set
    var importer by mutableStateOf<MoveSession?>(null)
        private set

    /** Open the dialog at the step chooser. */
    fun showChooser() {
        // Repeat calls while the dialog is open are ignored, so an export or import already shown
        // keeps its step.
        if (active) return
        mode = Mode.Choose
        active = true
    }

    fun startExport() {
        val e = BundleExporter(scope, host)
        e.startExport()
        exporter = e
        mode = Mode.Export
        active = true
    }

    fun startImport() {
        if (importer?.isFinished == true) return
        openFile(
            "Import from another computer",
            AppPreferencesStore.load().lastConfigDir?.let { File(it) },
            bundleFormat,
        ) { zip ->
            if (importer?.isFinished == true) return@openFile
            // The previous session is closed before being replaced, so the old one is not left
            // open.
            importer?.close()
            importer = MoveSession(scope).also { it.startMove(zip.toPath()) }
            mode = Mode.Import
            active = true
        }
    }

    fun cancel() {
        // A finished import cannot be cancelled; the dialog and its state stay as they are.
        if (importer?.isFinished == true) return
        exporter?.cancel()
        importer?.close()
        active = false
        mode = Mode.Choose
        exporter = null
        importer = null
    }

    fun invokeHostAction() {
        host.callbacks.hostAction()
    }
}
