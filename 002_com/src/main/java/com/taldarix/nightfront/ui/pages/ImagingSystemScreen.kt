package com.taldarix.nightfront.ui.pages

import com.taldarix.nightfront.ui.ScreenState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.app.SessionConfig
import com.taldarix.nightfront.mosaic.ConfigTargets
import com.taldarix.nightfront.ui.common.HintTooltip
import com.taldarix.nightfront.ui.jsonFilter
import com.taldarix.nightfront.ui.openFile
import java.io.File

/**
 * The Imaging system section: the system's name (also the tab's label), telescope and camera,
 * "Load Config…" to read this tab's config from a file, and the filters, Moon profiles, exposure
 * templates and variants the config holds.
 */
@Composable
fun ImagingSystemScreen(tab: ScreenState) {
    val config = tab.model
    val session = config.session
    var loadError by remember(config) { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(
            config.name,
            { config.name = it },
            label = { Text("Imaging System Name") },
            supportingText = { Text("Identifies this rig (telescope + camera) — also its tab label") },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(session.telescopeName, { v -> config.edit { it.copy(telescopeName = v) } }, label = { Text("Telescope") })
            OutlinedTextField(session.cameraName, { v -> config.edit { it.copy(cameraName = v) } }, label = { Text("Camera") })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            HintTooltip("Read this tab's config from a file") {
                OutlinedButton(onClick = {
                    val start = config.file?.parentFile ?: AppPreferencesStore.load().lastConfigDir?.let(::File)
                    openFile("Load Config", start, jsonFilter) { loadError = loadConfig(config, it) }
                }) { Text("Load Config…") }
            }
            loadError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
        NamesRow("Filters", session.filterDefinitions.map { it.name })
        NamesRow("Moon profiles", session.moonProfiles.map { it.name })
        NamesRow("Exposure templates", session.exposureTemplates.map { it.name })
        NamesRow("Variants", session.exposureVariants.map { it.name })
    }
}

/** Reads [file] into [config]; returns why it could not, or null. */
internal fun loadConfig(config: ConfigTargets, file: File): String? = try {
    val bytes = file.readBytes()
    config.applySession(ConfigTargets.solver.decodeFromString(SessionConfig.serializer(), String(bytes)))
    config.loadFromBytes(file, bytes)
    AppPreferencesStore.addRecentFile(file)
    null
} catch (e: Exception) {
    "Could not load ${file.name}: ${e.message ?: e::class.simpleName}"
}

@Composable
private fun NamesRow(label: String, names: List<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, Modifier.width(160.dp), style = MaterialTheme.typography.labelLarge)
        Text(names.joinToString(", ").ifEmpty { "none" }, style = MaterialTheme.typography.bodyMedium)
    }
}
