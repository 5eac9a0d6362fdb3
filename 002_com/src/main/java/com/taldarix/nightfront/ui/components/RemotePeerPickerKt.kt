/*
 * Composables for choosing where processing runs and for registering remote peers.
 * RemotePeerPickerRow reads the peer list from RemotePeerStore, lists it in a dropdown whose
 * choice is written to RemotePeerStore.selectedId, and opens a dialog containing AddPeerForm when
 * "Manage" is pressed. AddPeerForm holds the typed name, host, port and token in remembered state
 * and probes the connection details with CapabilityProbe in a coroutine. Add is enabled only while
 * the stored probe result is ProbeResult.Ok and a name is filled in. Editing host, port or token
 * clears that stored result.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import com.taldarix.nightfront.remote.CapabilityProbe
import com.taldarix.nightfront.remote.ProbeMessages
import com.taldarix.nightfront.remote.ProbeResult
import com.taldarix.nightfront.ui.toPeerList
import com.taldarix.nightfront.ui.RemotePeerStore
import kotlinx.coroutines.launch

@Composable
fun RemotePeerPickerRow() {
    // True while the manage dialog should be shown, remembered across recompositions.
    val manage = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    // Read again on every recomposition, and entries may be null. A null entry is shown as the
    // local choice.
    val peers = RemotePeerStore.peers.toPeerList()
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Run processing on:", style = MaterialTheme.typography.bodyMedium)
        // The Box holds both the button and the menu, so the DropdownMenu opens anchored to the
        // Choose button.
        Box {
            OutlinedButton(onClick = { menuOpen.value = true }) { Text("Choose") }
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = { menuOpen.value = false }
            ) {
                // Picking any entry, the null one included, closes the menu after storing the
                // selection.
                peers.forEach { peer ->
                    DropdownMenuItem(
                        text = { Text(text = peer?.name ?: "Local (this machine)") },
                        onClick = {
                            // A null entry stands for running locally.
                            RemotePeerStore.selectedId = peer?.id
                            menuOpen.value = false
                        }
                    )
                }
            }
        }
        TextButton(onClick = { manage.value = true }) { Text("Manage") }
    }
    // Emitted after the Row as a sibling, so its placement depends on the layout of the caller.
    Text(
        text = "With a peer picked, Calibrate, Build masters and Stack run there; Review always runs here.",
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.bodySmall
    )
    // The dialog is composed only while manage is true. Closing it removes it, which also discards
    // the remembered field values of AddPeerForm.
    if (manage.value) {
        RemotePeersDialog(onDismiss = { manage.value = false })
    }
}

@Composable
private fun RemotePeersDialog(onDismiss: () -> Unit) {
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(width = 560.dp, height = 680.dp),
        title = "Processing peers"
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.padding(16.dp)
        ) {
            AddPeerForm()
        }
    }
}

@Composable
internal fun AddPeerForm() {
    val scope = rememberCoroutineScope()
    val label = remember { mutableStateOf("") }
    val host = remember { mutableStateOf("") }
    // Kept as text so the field accepts any input; it is parsed into portInt further down.
    val port = remember { mutableStateOf("51820") }
    val token = remember { mutableStateOf("") }
    val checking = remember { mutableStateOf(false) }
    // Null means no check has run since the last reset or edit. Otherwise it holds the latest
    // probe outcome.
    val verified = remember { mutableStateOf<ProbeResult?>(null) }

    Text(text = "Add a peer", style = MaterialTheme.typography.titleSmall)
    OutlinedTextField(
        value = label.value,
        onValueChange = { label.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Name") },
        singleLine = true
    )
    // Changing the connection details invalidates a previous check.
    OutlinedTextField(
        value = host.value,
        onValueChange = { host.value = it; verified.value = null },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Host") },
        singleLine = true
    )
    OutlinedTextField(
        value = port.value,
        onValueChange = { port.value = it; verified.value = null },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Port") },
        singleLine = true
    )
    OutlinedTextField(
        value = token.value,
        onValueChange = { token.value = it; verified.value = null },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Token") },
        singleLine = true
    )
    // Null for text that is not an integer. For example "51a" or "" both give null, which disables
    // Check.
    val portInt = port.value.toIntOrNull()
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Check needs no probe in flight, a non-blank host and token, and a parseable port.
        val checkEnabled = !checking.value && host.value.isNotBlank() && portInt != null && token.value.isNotBlank()
        // Values are trimmed and captured before launching, so the probe uses the details as they
        // were when clicked. Because checkEnabled requires portInt to be non-null, the assertion
        // holds whenever this button can be clicked.
        Button(
            onClick = {
                val hostName = host.value.trim()
                val portNumber = portInt!!
                val tokenValue = token.value.trim()
                checking.value = true
                verified.value = null
                scope.launch {
                    val result = CapabilityProbe.fetchCapabilities(hostName, portNumber, tokenValue)
                    verified.value = result
                    checking.value = false
                }
            },
            enabled = checkEnabled
        ) { Text(if (checking.value) "Checking…" else "Check") }
        // Besides the name, this needs an Ok result, which requires a completed Check.
        val saveEnabled = (verified.value as? ProbeResult.Ok) != null && label.value.isNotBlank()
        // After storing, the fields return to their defaults and the result is cleared, so the
        // next peer needs its own Check.
        Button(
            onClick = {
                RemotePeerStore.addPeer(label.value, host.value.trim(), portInt!!, token.value.trim())
                label.value = ""; host.value = ""; port.value = "51820"; token.value = ""
                verified.value = null
            },
            enabled = saveEnabled
        ) { Text("Add") }
    }
    // Copied into a local val so that the "is ProbeResult.Ok" tests below can smart-cast it.
    val ok = verified.value
    if (ok != null) {
        Column {
            // The message uses the current host and port text. If the port no longer parses, 0 is
            // passed instead.
            Text(
                text = ProbeMessages.describe(ok, host.value.trim(), portInt ?: 0),
                color = if (ok is ProbeResult.Ok) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
            // The capability report is shown only for Ok, the one result that carries a report.
            if (ok is ProbeResult.Ok) {
                CapabilityReportView(report = ok.report, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}
