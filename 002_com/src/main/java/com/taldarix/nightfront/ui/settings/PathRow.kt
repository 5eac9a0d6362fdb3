package com.taldarix.nightfront.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.skymap.AstapLocator
import com.taldarix.nightfront.skymap.AstapLocator.OsType
import com.taldarix.nightfront.ui.openFile
import java.io.File

/**
 * One stored path of the settings window: the path in a read-only field ([placeholder], muted,
 * while it is not set), Browse… to pick another and Clear to forget it.
 */
@Composable
fun PathRow(
    label: String,
    path: String?,
    placeholder: String,
    onBrowse: () -> Unit,
    onClear: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = path ?: placeholder,
            onValueChange = {},
            modifier = Modifier.weight(1f),
            readOnly = true,
            textStyle = if (path == null) {
                LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                LocalTextStyle.current
            },
            label = { Text(label) },
            singleLine = true,
        )
        OutlinedButton(onClick = onBrowse) { Text("Browse…") }
        OutlinedButton(onClick = onClear, enabled = path != null) { Text("Clear") }
    }
}

/**
 * Asks for a program file, opening in the folder of [current], else of [fallback]'s path, and
 * hands the choice on as an absolute path; nothing is reported if the dialog is cancelled.
 */
fun chooseFile(title: String, current: String?, fallback: (() -> String)? = null, onPicked: (String) -> Unit) {
    val startDir = (current ?: fallback?.invoke())?.let { File(it).parentFile }
    openFile(title, startDir) { onPicked(it.absolutePath) }
}

/** Asks for a folder, opening in [current], and hands the choice on as an absolute path. */
fun chooseFolder(title: String, current: String?, onPicked: (String) -> Unit) {
    com.taldarix.nightfront.ui.chooseFolder(title, current?.let { File(it) }) { onPicked(it.absolutePath) }
}

/** The placeholder of an unset program path: where [tool] usually is on this computer. */
fun toolNotSetHint(tool: String, toolsDir: String?, defaultPath: String): String =
    if (toolsDir == null) "not set — $tool is usually at $defaultPath"
    else "not set — $tool is usually at $defaultPath, among the programs in $toolsDir"

/** Where the PixInsight installer puts the program on this platform. */
fun defaultPixInsightPath(): String = when (AstapLocator.parseOsType()) {
    OsType.WINDOWS -> "C:\\Program Files\\PixInsight\\bin\\PixInsight.exe"
    OsType.MAC -> "/Applications/PixInsight/PixInsight.app"
    OsType.LINUX -> "/opt/PixInsight/bin/PixInsight"
}

/** Where the Siril installer puts its command-line program on this platform. */
fun defaultSirilPath(): String = when (AstapLocator.parseOsType()) {
    OsType.WINDOWS -> "C:\\Program Files\\Siril\\bin\\siril-cli.exe"
    OsType.MAC -> "/Applications/Siril.app"
    OsType.LINUX -> "/usr/bin/siril-cli"
}

/** The folder runs use while no working folder is set. */
fun defaultWorkingFolder(): String = ProcessingRunDirs.defaultRunsRoot().toString()
