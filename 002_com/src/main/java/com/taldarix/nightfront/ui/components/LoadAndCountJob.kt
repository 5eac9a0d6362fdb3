/*
 * Runs a PathReader check for the peer and stores its result in Compose state.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.ui.PeerAdoption
import java.io.File

class LoadAndCountJob(
    private val file: File,
    private val peer: PeerAdoption.Peer?,
    private val target: MutableState<String?>,
    private val count: MutableState<Int>,
) {
    suspend operator fun invoke() {
        target.value = PathReader(file, peer).invoke()
        // Incremented after every run, even when the result is unchanged or null.
        count.value = count.value + 1
    }
}
