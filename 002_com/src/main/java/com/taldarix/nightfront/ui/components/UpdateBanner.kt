/*
 * Shows an update banner only while the given UpdateChecker reports an available release, reading
 * its version, download state, platform flag and status text. Each button hands its action back to
 * the checker, so the banner holds no state of its own and only mirrors what the checker exposes.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.UpdateChecker
import com.taldarix.nightfront.ui.UpdateMessages

@Composable
fun UpdateBanner(updates: UpdateChecker, modifier: Modifier = Modifier) {
    // With no release offered the composable returns before emitting anything, so the status
    // message below is also hidden whenever availableRelease is null.
    val offer = updates.availableRelease ?: return
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp)),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 10.dp, end = 2.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                UpdateMessages.availableMessage(offer.version),
                style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface
            )
            // The weighted spacer takes all leftover row width, keeping the message at the start
            // and pushing the four buttons to the end.
            Spacer(Modifier.weight(1f))
            // Only the tooltip wording changes with isWindows; the button inside calls
            // downloadInstaller either way.
            HoverTip(
                if (updates.isWindows) {
                    "Download and check the installer, then install it and close NightFront"
                } else {
                    "Open the installer's link in your browser"
                }
            ) {
                // Disabling the button while isDownloading is true stops a second download from
                // starting, and the label switches to show progress.
                Button(onClick = { updates.downloadInstaller() }, enabled = !updates.isDownloading) {
                    Text(if (updates.isDownloading) "Downloading…" else "Download")
                }
            }
            HoverTip("Open what changed in this version in your browser") {
                Button(onClick = { updates.loadReleaseNotes() }) { Text("What's new") }
            }
            HoverTip("Hide this version; a later one still shows") {
                // Skip is also disabled during a download, so a release cannot be skipped while
                // its installer is still being fetched.
                Button(onClick = { updates.skipRelease() }, enabled = !updates.isDownloading) {
                    Text("Skip")
                }
            }
            HoverTip("Hide until NightFront next opens") {
                Button(onClick = { updates.checkNow() }) { Text("Later") }
            }
        }
        // The status line is drawn only when statusMessage is non-null, and the selection
        // container lets the user select and copy its text.
        updates.statusMessage?.let { status ->
            SelectionContainer {
                Text(
                    status,
                    Modifier.padding(start = 10.dp, end = 10.dp, bottom = 6.dp),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
