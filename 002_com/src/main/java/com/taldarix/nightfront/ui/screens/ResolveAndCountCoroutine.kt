package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.ui.PeerAdoption
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ResolveAndCountCoroutine(
    private val path: Path,
    private val peer: PeerAdoption.Peer,
    private val target: MutableState<String>,
    private val count: MutableState<Int>,
) {
    suspend fun runSuspend() {
        // The file check runs on the IO dispatcher; both state writes below happen back on the
        // caller's context.
        val resolved = withContext(Dispatchers.IO) { ResolveFileCoroutine(path, peer).runSuspend() }
        target.value = resolved
        // Incremented after the target is set, so readers of the count see the new target.
        count.value = count.value + 1
    }
}
