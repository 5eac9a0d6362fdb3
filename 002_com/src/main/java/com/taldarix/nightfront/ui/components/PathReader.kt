/*
 * Checks a peer's files against the given file on the IO dispatcher.
 */
package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.ui.PeerAdoption
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PathReader(
    private val file: File,
    private val peer: PeerAdoption.Peer?,
) {
    suspend operator fun invoke(): String? =
        withContext(Dispatchers.IO) {
            // A null peer skips the check and returns null.
            peer?.let { PeerAdoption.checkPeerFiles(file, it) }
        }
}
