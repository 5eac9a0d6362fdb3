/*
 * Builds a Compose panel that lets this machine accept processing jobs from LAN peers and shows
 * the job it is running. The top section reads and writes the shared RemoteServerSettings object:
 * bind address, port, pairing token and serve-on-launch flag. It also starts and stops the
 * workspace listener. The lower section polls the workspace's server manager once a second for job
 * records, messages and the running job's log tail. Turning Serve on needs a stored address and
 * goes through onServeToggled, which fetches or creates the key and then launches the connect
 * coroutine on the IO dispatcher, while turning it off stops the listener at once.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.RemoteServerSettings
import com.taldarix.nightfront.mosaic.Workspace
import com.taldarix.nightfront.remote.JobRecord
import com.taldarix.nightfront.remote.RetentionDefaults
import com.taldarix.nightfront.remote.addresses.LocalAddresses
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lets this machine serve processing jobs to other NightFront instances on the LAN. */
@Composable
fun ProcessingServerChip(workspace: Workspace) {
    Text(
        "Lets another NightFront on this LAN run calibration, master-build and stacking jobs here.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // The text and the two sections are emitted without a container of their own, so the caller's
    // layout decides how they stack.
    ServeSection(workspace)
    HorizontalDivider()
    CurrentJobSection(workspace)
}

@Composable
private fun ServeSection(workspace: Workspace) {
    val scope = rememberCoroutineScope()
    // Remembered for the panel's lifetime in composition, so interfaces that appear later are
    // listed only once the panel is composed again.
    val addresses = remember { LocalAddresses.listAddresses() }
    // Recomputed only when the remembered address list changes, which here means once per entry
    // into composition.
    val choices = remember(addresses) { LocalAddresses.withAnyAddress(addresses) }
    val settings = RemoteServerSettings
    // Keyed on Unit, so this runs once each time the section enters composition; if singleAddress
    // yields null, nothing is stored and the user has to pick an address.
    LaunchedEffect(Unit) {
        // With no stored address yet, take the only one there is.
        if (settings.address == null) {
            LocalAddresses.singleAddress(addresses)?.let { settings.updateAddress(it) }
        }
    }

    Text("Serve processing jobs", style = MaterialTheme.typography.titleMedium)

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val serving = workspace.hasListener
        // Turning off is always allowed while serving, but turning on needs a stored address; the
        // switch mirrors hasListener, so it flips only once the listener actually exists.
        Switch(
            checked = serving,
            onCheckedChange = { on -> onServeToggled(workspace, settings, scope, on) },
            enabled = workspace.hasListener || settings.address != null,
        )
        Text(
            if (workspace.hasListener) {
                // Prefers the socket the listener really bound and falls back to the stored
                // address and effectivePort() for whichever part is null.
                val bound = workspace.listener?.address
                "Serving on ${bound?.hostString ?: settings.address}:${bound?.port ?: settings.effectivePort()}"
            } else if (settings.address == null) {
                "Not serving — choose a bind address below first"
            } else {
                "Not serving"
            },
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    workspace.status?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }

    // Bind address picker.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // Disabled while serving, so the bind address cannot change under a running listener.
        Button(onClick = { expanded = true }, enabled = !workspace.hasListener) {
            Text(
                settings.address?.let { if (it == "0.0.0.0") "All interfaces ($it)" else it }
                    ?: "Choose a bind address…",
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            choices.forEach { choice ->
                DropdownMenuItem(
                    text = { Text(if (choice == "0.0.0.0") "All interfaces ($choice)" else choice) },
                    onClick = {
                        settings.updateAddress(choice)
                        expanded = false
                    },
                )
            }
        }
    }

    Text(
        "The one interface served: the address a peer types in to reach this machine.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    // Shows 51820 when no port is stored; a commit writes only an integer in 1..65535, so "abc" or
    // "70000" leave the stored port unchanged.
    BlurCommitNumberField(
        "Port",
        (settings.port ?: 51820).toString(),
        enabled = !workspace.hasListener,
    ) { text ->
        text.toIntOrNull()?.takeIf { it in 1..65535 }?.let { settings.updatePort(it) }
    }

    // Pairing token: copy it, or replace it while not serving.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The empty onValueChange makes this display-only; the token changes only through the New
        // token button.
        OutlinedTextField(
            value = settings.key ?: "(generated the first time Serve is turned on)",
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().weight(1f),
            readOnly = true,
            label = { Text("Pairing token") },
            singleLine = true,
        )
        val clipboard = LocalClipboardManager.current
        HoverTip("Copy the token") {
            Button(
                onClick = { settings.key?.let { clipboard.setText(AnnotatedString(it)) } },
                enabled = settings.key != null,
            ) { Text("Copy") }
        }
        HoverTip("Replace the token; each peer needs the new one") {
            // Blocked while serving, so the token cannot be replaced under a running listener.
            Button(
                onClick = { settings.regenerateKey() },
                enabled = !workspace.hasListener,
            ) { Text("New token") }
        }
    }
    Text(
        "Give this token to every peer that dispatches here; a new token cuts " +
            "off the old one.",
        color = MaterialTheme.colorScheme.tertiary,
        style = MaterialTheme.typography.bodySmall,
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = settings.enabled,
            onCheckedChange = { settings.updateEnabled(it) },
        )
        HoverTip("Serve processing jobs whenever NightFront opens") { Text("Serve on launch") }
    }

    Text(
        "Serves whenever NightFront opens here, e.g. started from macOS Login Items.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        "⚠ When Serve first turns on, allow NightFront through the firewall, " +
            "or peers cannot reach it.",
        color = MaterialTheme.colorScheme.tertiary,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun CurrentJobSection(workspace: Workspace) {
    Text("Current job", style = MaterialTheme.typography.titleMedium)

    // Job records and the last lines of the event log, polled every second.
    var jobRecords by remember { mutableStateOf(emptyList<JobRecord>()) }
    var recentLines by remember { mutableStateOf(emptyList<String>()) }
    // Keying the polling effect on the manager restarts the loop if the workspace gets a different
    // manager.
    val manager = workspace.server.manager
    LaunchedEffect(manager) {
        while (true) {
            // Each pass replaces the whole record list with a fresh fetch, and the fetch runs off
            // the main thread.
            jobRecords = withContext(Dispatchers.IO) { JobsFetchCoroutine(workspace)(this) }
            // Only the last three manager messages are kept for display.
            recentLines = workspace.server.manager.getMessages().takeLast(3)
            delay(1000)
        }
    }
    recentLines.forEach {
        Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
    }
    // Only the first record in the "running" state counts as the current job; when none is
    // running, every record is passed on as a finished job.
    val running = jobRecords.firstOrNull { it.state == "running" }
    if (running == null) {
        Text(
            describeServingState(workspace.hasListener, jobRecords.size),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Returning here leaves out the cancel row and the log loop below, so any log-tail effect
        // from an earlier running job is cancelled.
        return
    }
    // The listener and the job are independent: stopping Serve does not stop the running job.
    if (!workspace.hasListener) {
        Text(
            "Not serving: this job keeps running, but no client can reach it " +
                "until Serve is back on.",
            color = MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Job ${running.jobId.take(8)} — running", style = MaterialTheme.typography.bodyMedium)
        // Cancelling only sends a request by job id, so this row stays until a later poll no
        // longer reports the job as running.
        Button(onClick = { cancelJob(workspace, running) }) { Text("Cancel") }
    }
    // The live job + its log tail.
    var logLines by remember { mutableStateOf(emptyList<String>()) }
    // Keyed on the job id, so a new running job restarts the tail loop; logLines itself is not
    // keyed, so the old job's lines stay visible until the first fetch returns.
    LaunchedEffect(running.jobId) {
        while (true) {
            logLines = withContext(Dispatchers.IO) {
                JobLogTailCoroutine(workspace, running)(this)
            }
            delay(1000)
        }
    }
    logLines.forEach {
        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** The non-running branches of the "Current job" section. */
fun describeServingState(serving: Boolean, finishedCount: Int): String = when {
    // The cases are checked in order, for example (false, 0) gives "Not serving.", (true, 0) gives
    // "No job running.", and (false, 2) falls through to the two-finished-jobs message even when
    // not serving.
    !serving && finishedCount == 0 -> "Not serving."
    finishedCount == 0 -> "No job running."
    else -> "No job running. $finishedCount finished job(s) waiting for their " +
        "client to collect, each dropped ${RetentionDefaults.retentionLabel()} after it " +
        "finished if never collected."
}

/**
 * Called from the Serve switch with the new checked value; stopping is synchronous, while starting
 * hands the work to a coroutine.
 */
private fun onServeToggled(
    workspace: Workspace,
    settings: RemoteServerSettings,
    scope: kotlinx.coroutines.CoroutineScope,
    on: Boolean,
) {
    if (!on) {
        workspace.stopListener()
        return
    }
    // With no stored address this returns without doing anything, and the switch stays off because
    // it follows hasListener.
    val address = settings.address ?: return
    // The key is fetched or created before the coroutine starts, so the same key is passed to the
    // connect coroutine and kept in the settings.
    val key = settings.getOrCreateKey()
    // The job belongs to the section's remembered scope, which Compose cancels when ServeSection
    // leaves composition.
    scope.launch(Dispatchers.IO) {
        ConnectToHostCoroutine(workspace, address, settings, key)(this)
    }
}

private fun cancelJob(workspace: Workspace, record: JobRecord) {
    workspace.server.manager.requestCancel(record.jobId)
}
