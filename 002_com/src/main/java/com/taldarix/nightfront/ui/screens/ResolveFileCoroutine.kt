package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.PeerAdoption
import java.nio.file.Path

internal class ResolveFileCoroutine(private val path: Path, private val peer: PeerAdoption.Peer) {
    /**
     * Returns checkTreeFiles' result directly; no failure handling is done here.
     */
    suspend fun runSuspend() = PeerAdoption.checkTreeFiles(path, peer)
}
