/*
 * Reads the peer list from a file on the IO dispatcher.
 */
package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.ui.PeerAdoption
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileListLoader(
    private val file: File,
) {
    suspend operator fun invoke(): List<PeerAdoption.Peer> =
        withContext(Dispatchers.IO) {
            // Any failure yields an empty list, which looks the same as a file with no peers.
            runCatching { PeerAdoption.loadPeers(file) }.getOrElse { emptyList() }
        }
}
