/*
 * Shows the Move dialog, driven entirely by a MoveBundleController. While the controller is active
 * it opens a fixed-size window, and the controller's mode, together with its exporter or importer,
 * decides which step is drawn. With no mode set, or with the matching helper still null, the
 * window shows a choice of Export, Import and Close. ExportStep reads and writes the
 * BundleExporter's fields and calls its chooseTarget, runExport and cancel. ImportStep walks a
 * MoveSession's steps with back and advance and, once an outcome is pending, offers the
 * controller's host action; every Close or Cancel button and the window's own close box call
 * controller.cancel.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import com.taldarix.nightfront.move.ExportResult
import com.taldarix.nightfront.move.MovePlanner
import com.taldarix.nightfront.ui.BundleExporter
import com.taldarix.nightfront.ui.FileSizes
import com.taldarix.nightfront.ui.MoveBundleController
import com.taldarix.nightfront.ui.MoveSession
import com.taldarix.nightfront.ui.chooseFolder

/** The Move dialog: export this computer's setup into a bundle, or import one made on another computer. */
@Composable
internal fun MoveDialog(controller: MoveBundleController) {
    // Nothing is composed, and so no window exists, unless controller.active is true; turning it
    // false is what removes the dialog.
    if (!controller.active) return
    DialogWindow(
        onCloseRequest = controller::cancel,
        state = rememberDialogState(width = 560.dp, height = 480.dp),
        title = "Move to another computer…",
    ) {
        Surface(Modifier.fillMaxSize()) {
            // The column scrolls because the window height is fixed at 480 dp, while the warnings,
            // conflicts and summary lines drawn below have no fixed count.
            Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Read once into locals so the null checks in the when below can smart-cast them
                // to the non-null types the step functions take.
                val exporter = controller.exporter
                val importer = controller.importer
                when {
                    // A mode whose helper is still null falls through to the choice screen instead
                    // of drawing an empty step; the same holds for Import on the next line.
                    controller.mode == MoveBundleController.Mode.Export && exporter != null -> ExportStep(controller, exporter)
                    controller.mode == MoveBundleController.Mode.Import && importer != null -> ImportStep(controller, importer)
                    else -> {
                        Text("Export this computer's configs and settings into a bundle, or import a bundle made on another computer.")
                        Row {
                            TextButton(onClick = controller::startExport) { Text("Export…") }
                            TextButton(onClick = controller::startImport) { Text("Import a bundle…") }
                            TextButton(onClick = controller::cancel) { Text("Close") }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ExportStep(controller: MoveBundleController, exporter: BundleExporter) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The box is ticked when exporter.ready is false, and ticking it sets ready to false, so
        // the box always shows the opposite of ready.
        Checkbox(checked = !exporter.ready, onCheckedChange = { exporter.ready = !it })
        Text("Leave the gallery out; I will copy its folder myself")
    }
    // Read-only with a no-op change handler: the path changes only through chooseTarget, and the
    // field stays empty until a target is set.
    OutlinedTextField(
        value = exporter.target?.path ?: "",
        onValueChange = {},
        readOnly = true,
        label = { Text("Save as") },
        modifier = Modifier.fillMaxSize(),
    )
    TextButton(onClick = exporter::chooseTarget) { Text("Choose where to save…") }
    exporter.estimatedBytes?.let { Text("About ${FileSizes.formatBytes(it)} of configs and logs.") }
    // Shown only when statusMessage is non-null; its text is inserted as the kind of volume in the
    // warning.
    exporter.statusMessage?.let { Text("The target is on a $it volume, which cannot hold files over 4 GB.") }
    exporter.warnings.forEach { Text(it) }
    // A null state means there is no result yet; then the only line shown is Exporting…, and only
    // while exporting is true.
    when (val state = exporter.state) {
        is ExportResult.Written -> Text("Saved ${state.file} (${FileSizes.formatBytes(state.bytes)}).")
        is ExportResult.Refused -> Text(state.reason)
        is ExportResult.Failed -> Text(state.reason)
        ExportResult.Cancelled -> Text("The export was cancelled.")
        null -> if (exporter.exporting) Text("Exporting…")
    }
    Row {
        // While an export runs, the Export button is not composed and Cancel takes its place;
        // otherwise Export is enabled only when canExport() returns true.
        if (exporter.exporting) {
            TextButton(onClick = exporter::cancel) { Text("Cancel") }
        } else {
            TextButton(onClick = exporter::runExport, enabled = exporter.canExport()) { Text("Export") }
        }
        TextButton(onClick = controller::cancel) { Text("Close") }
    }
}

@Composable
private fun ImportStep(controller: MoveBundleController, session: MoveSession) {
    // The host falls back to "another computer" when the manifest has none.
    session.manifest?.let { Text("A bundle from ${it.host ?: "another computer"} (NightFront ${it.appVersion}, ${it.os}).") }
    session.status?.let { Text(it) }
    if (session.isBusy) Text("Reading the bundle…")
    // A null current step draws nothing here, as does Summary; the outcome block below still
    // draws.
    when (val step = session.currentStep) {
        MoveSession.Step.Merge -> session.conflicts.forEach { Text(it) }
        is MoveSession.Step.Root -> {
            val page = step.page
            Text(page.title)
            // Shows the chosen use folder, else the chosen restore folder, else the bundle's own
            // root path; a choice with useFolder null and restoreFolder "D:/Cfg" shows "D:/Cfg",
            // while no choice, or one with both null, shows page.root.path.
            Text(session.choices[page.root.id]?.let { it.useFolder ?: it.restoreFolder } ?: page.root.path)
            Row {
                TextButton(onClick = { chooseFolder(page.title, null) { session.chooseUseFolder(page, it.path) } }) { Text("Use a folder…") }
                // Restore into… appears only when isPageUsable(page) is true, while Use a folder…
                // and Skip are always offered.
                if (session.isPageUsable(page)) {
                    TextButton(onClick = { chooseFolder(page.title, null) { session.chooseRestoreFolder(page, it.path) } }) { Text("Restore into…") }
                }
                TextButton(onClick = { session.chooseMode(page, MoveSession.Choice.Mode.Skip) }) { Text("Skip") }
            }
            (session.pageWarning(page) ?: session.currentHint())?.let { Text(it) }
        }
        MoveSession.Step.Choices -> session.pendingNames.forEach { Text(it) }
        MoveSession.Step.Summary, null -> {}
    }
    // A non-null pendingDestination means the import has an outcome; its lines show here, and the
    // button row below switches from step navigation to Quit and Close.
    when (val outcome = session.pendingDestination) {
        is MovePlanner.Outcome.Done -> {
            val summary = outcome.summary
            (summary.carried + summary.dropped + summary.reenter + summary.notes).forEach { Text(it) }
            summary.prefsProblem?.let { Text(it) }
            if (summary.prefsWaiting) Text("The settings and open configs take effect when NightFront starts again.")
        }
        is MovePlanner.Outcome.Refused -> Text(outcome.reason)
        is MovePlanner.Outcome.Stopped -> (listOf(outcome.reason) + outcome.done).forEach { Text(it) }
        null -> {}
    }
    Row {
        if (session.pendingDestination == null) {
            // Back is disabled on the first step; Next is disabled while the session is busy or
            // has no steps, and on the last step it is labelled Import….
            TextButton(onClick = session::back, enabled = session.stepIndex > 0) { Text("Back") }
            TextButton(onClick = session::advance, enabled = !session.isBusy && session.steps.isNotEmpty()) {
                Text(if (session.isLastStep) "Import…" else "Next")
            }
            TextButton(onClick = controller::cancel) { Text("Cancel") }
        } else {
            // After an outcome the dialog offers the controller's host action under the label Quit
            // NightFront, matching the note above that settings take effect on the next start.
            TextButton(onClick = controller::invokeHostAction) { Text("Quit NightFront") }
            TextButton(onClick = controller::cancel) { Text("Close") }
        }
    }
}
