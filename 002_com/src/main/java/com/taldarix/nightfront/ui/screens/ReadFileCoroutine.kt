package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.PeerAdoption
import java.nio.file.Path

private class ReadFileCoroutine(private val path: Path) {
    /**
     * Any failure from loadTreePeers yields an empty list, the same as finding no peers.
     */
    suspend fun runSuspend() = runCatching { PeerAdoption.loadTreePeers(path) }.getOrDefault(emptyList())
}
