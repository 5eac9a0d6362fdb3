/*
 * Holds composable content as lambda properties on an object, so callers can pass them straight
 * into content slots of buttons, text fields and dialog windows. The manage-peers dialog is built
 * as a chain: managePeersDialogContent applies a theme around peerSheetSurface, which puts
 * peerListContent on a background-colored surface. That list reads RemotePeerStore.peers, removes
 * entries through RemotePeerStore.removePeer, and ends with AddPeerForm. The remaining properties
 * are fixed text labels for the picker and the add-peer form.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowScope
import com.taldarix.nightfront.ui.RemotePeerStore

// Shared composable content for the remote peer picker and its peer management window.
internal object RemotePeerPickerComposables {
    /**
     * Reads the selected peer each time it composes; when getSelectedPeer() returns null, the
     * label falls back to the local-machine text.
     */
    val selectedPeerLabel: @Composable RowScope.() -> Unit = {
        Text(RemotePeerStore.getSelectedPeer()?.name ?: "Local (this machine)")
    }

    val managePeersLabel: @Composable RowScope.() -> Unit = {
        Text("Manage peers\u2026")
    }

    private val removeLabel: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }

    /**
     * The column scrolls vertically, so a long peer list and the add form below it stay reachable
     * in a small window.
     */
    private val peerListContent: @Composable () -> Unit = {
        val scrollState = rememberScrollState()
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp).verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Copy the address, port and token from the peer's App settings \u203a Server (Serve on).",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            Text("Known peers", style = MaterialTheme.typography.titleSmall)
            // With no peers, the loop below draws nothing, so this line is the only list content
            // shown.
            if (RemotePeerStore.peers.isEmpty()) {
                Text("None yet.", style = MaterialTheme.typography.bodySmall)
            }
            for (peer in RemotePeerStore.peers) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the name and address column all leftover width, which keeps
                    // the Remove button at the end of the row.
                    Column(Modifier.weight(1f)) {
                        Text(peer.name, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            peer.host + ":" + peer.port,
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Removal goes by peer id rather than list position.
                    TextButton(onClick = { RemotePeerStore.removePeer(peer.id) }, content = removeLabel)
                }
            }
            HorizontalDivider()
            AddPeerForm()
        }
    }

    private val peerSheetSurface: @Composable () -> Unit = {
        Surface(color = MaterialTheme.colorScheme.background, content = peerListContent)
    }

    /**
     * Passes on the color scheme in effect where the dialog is composed, so the sheet uses the
     * same colors.
     */
    val managePeersDialogContent: @Composable DialogWindowScope.() -> Unit = {
        MaterialTheme(colorScheme = MaterialTheme.colorScheme, content = peerSheetSurface)
    }

    /**
     * Field labels and the save button text for the add-peer form.
     */
    val nameLabel: @Composable () -> Unit = {
        Text("Name")
    }

    val addressLabel: @Composable () -> Unit = {
        Text("Address")
    }

    val portLabel: @Composable () -> Unit = {
        Text("Port")
    }

    val tokenLabel: @Composable () -> Unit = {
        Text("Token")
    }

    val savePeerLabel: @Composable RowScope.() -> Unit = {
        Text("Save peer")
    }
}
