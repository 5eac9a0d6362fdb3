package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.ui.RemoteJobCoordinator

private class LoadStringCoroutine(private val jobId: String, private val result: MutableState<String>) {
    /**
     * The result is written only after abandonJob returns, so a failure leaves the old value.
     */
    suspend fun runSuspend() { result.value = RemoteJobCoordinator.abandonJob(jobId) }
}
