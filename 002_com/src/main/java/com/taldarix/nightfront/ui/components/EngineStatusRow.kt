package com.taldarix.nightfront.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.taldarix.nightfront.ui.ProcessingSettingsStore

/** The selected calibration engine's program: the path it runs, or where to set it while none is set. */
@Composable
fun EngineStatusRow() {
    val engine = ProcessingSettingsStore.getProcessingPipeline()
    if (ProcessingSettingsStore.hasExecutable()) {
        Text(
            "${engine.label}: ${ProcessingSettingsStore.getPixinsightExecutablePath()}",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        Text(
            ProcessingSettingsStore.getExecutableHint(),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
