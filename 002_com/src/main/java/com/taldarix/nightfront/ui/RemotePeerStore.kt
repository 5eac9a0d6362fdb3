/*
 * Keeps the list of remote peers as Compose state. The list is loaded from saved preferences on
 * the object's first access, and the whole list is written back after every add or remove. The
 * selected peer is tracked only by id, so getSelectedPeer returns null when no peer has that id.
 */
package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.remote.RemotePeerRegistry
import java.util.UUID

object RemotePeerStore {

    var peers by mutableStateOf<List<RemotePeer>>(emptyList())
        private set

    var selectedId by mutableStateOf<String?>(null)

    init {
        peers = AppPreferencesStore.load().remotePeers.map { it.toPeer() }
    }

    fun getSelectedPeer(): RemotePeer? =
        peers.firstOrNull { it.id == selectedId }

    fun addPeer(name: String, host: String, port: Int, token: String): RemotePeer {
        // Each peer gets a fresh random UUID as its id. Name and host are trimmed, but the token
        // is kept as given.
        val peer = RemotePeer(
            id = UUID.randomUUID().toString(),
            name = name.trim(),
            host = host.trim(),
            port = port,
            token = token,
        )
        peers = peers + peer
        savePeers()
        return peer
    }

    fun removePeer(id: String) {
        peers = peers.filter { it.id != id }
        // Clears a selection that named the removed peer, so no stale id stays selected.
        if (selectedId == id) selectedId = null

        RemotePeerRegistry.remove(id)

        savePeers()
    }

    private fun savePeers() {
        AppPreferencesStore.setRemotePeers(peers.map { it.toPreferences() })
    }
}
