/*
 * Draws the NINA log analysis controls around one AnalysisState's controller. PickedFilesPanel
 * collects log and plan paths into the controller and starts analyzeFiles. NightLogPanel reports
 * the controller's run state, with progress and cancelAnalysis while it reads. diagnosticsReport
 * shows a snapshot's label text with buttons to save it to a file or copy it. The panels keep no
 * state of their own: while the controller's state is ReadyState, the file-picking buttons are
 * disabled and the progress bar shows.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ninalog.DiagnosticsWriter
import com.taldarix.nightfront.ninalog.LogSnapshot
import com.taldarix.nightfront.ninalog.LogFileFinder
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.RunState
import com.taldarix.nightfront.ui.chooseFolder
import com.taldarix.nightfront.ui.openFiles
import com.taldarix.nightfront.ui.saveFile
import java.time.LocalDateTime

/**
 * The log files picked by hand (Choose files…) or gathered from a folder (Choose folder…), read
 * once with Analyze these files; plan JSONs among them go in as plans.
 */
@Composable
internal fun PickedFilesPanel(state: AnalysisState) {
    val controller = state.controller
    // ReadyState is the state in which NightLogPanel shows progress and Cancel, so this flag
    // disables all four buttons while an analysis reads.
    val running = controller.state is RunState.ReadyState
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            "${controller.logFiles.size} log file(s) and ${controller.planFiles.size} plan file(s) picked",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = {
                    openFiles("Choose NINA log and plan files", null) { files ->
                        val (plans, logs) = files.map { it.toPath() }.partition { LogFileFinder.isPlanFileName(it.fileName.toString()) }
                        controller.addLogFiles(logs)
                        controller.addPlanFiles(plans)
                    }
                },
                enabled = !running,
                content = NinaLogAnalysisViewsSingletons.lambda3,
            )
            OutlinedButton(
                onClick = {
                    chooseFolder("Choose a folder of NINA logs", null) { dir ->
                        controller.addLogFiles(LogFileFinder.findLogFiles(listOf(dir.toPath())))
                        controller.addPlanFiles(LogFileFinder.findPlanFiles(listOf(dir.toPath())))
                    }
                },
                enabled = !running,
                content = NinaLogAnalysisViewsSingletons.lambda4,
            )
            OutlinedButton(
                onClick = { controller.clearLogFiles(); controller.clearPlanFiles() },
                enabled = !running,
                content = NinaLogAnalysisViewsSingletons.lambda5,
            )
            Button(
                onClick = { controller.analyzeFiles() },
                enabled = !running && controller.logFiles.isNotEmpty(),
                content = NinaLogAnalysisViewsSingletons.lambda1,
            )
        }
    }
}

/** Where the night-log analysis is: its progress and Cancel while it reads, else its warning or failure. */
@Composable
internal fun NightLogPanel(state: AnalysisState) {
    val controller = state.controller
    when (val run = controller.state) {
        is RunState.ReadyState -> Row(verticalAlignment = Alignment.CenterVertically) {
            // The lambda form reads controller.progress when the bar draws; the value is narrowed
            // to Float for the indicator.
            LinearProgressIndicator(progress = { controller.progress.toFloat() }, modifier = Modifier.weight(1f))
            OutlinedButton(onClick = { controller.cancelAnalysis() }, content = NinaLogAnalysisViewsSingletons.lambda2)
        }
        is RunState.WarningState -> Text(run.message, style = MaterialTheme.typography.bodySmall)
        is RunState.FailureState -> Text(run.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        RunState.CancelledState -> Text("The analysis was cancelled.", style = MaterialTheme.typography.bodySmall)
        // Idle and item states add nothing to this panel.
        RunState.IdleState, is RunState.ItemState -> Unit
    }
}

/** The scrubbed diagnostics report of the last analysis, to save or copy for NightFront support. */
@Composable
internal fun diagnosticsReport(snapshot: LogSnapshot) {
    // Read here during composition because a CompositionLocal cannot be read inside the onClick
    // lambda.
    val clipboard = LocalClipboardManager.current
    Text("Report for NightFront support", style = MaterialTheme.typography.titleSmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = {
                saveFile("Save report for NightFront support", null, DiagnosticsWriter.diagnosticsFileName(LocalDateTime.now())) { file ->
                    DiagnosticsWriter.writeFile(file.toPath(), snapshot.label)
                }
            },
            content = NinaLogAnalysisViewsSingletons.lambda9,
        )
        // Copies the same snapshot.label text that is saved above and shown below.
        OutlinedButton(onClick = { clipboard.setText(AnnotatedString(snapshot.label)) }, content = NinaLogAnalysisViewsSingletons.lambda10)
    }
    Text(snapshot.label, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
}
