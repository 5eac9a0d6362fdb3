package com.taldarix.nightfront.remote

import java.time.Instant

/** A receipt for a job dispatched to a peer. */
data class RemoteJobReceipt(
    val jobId: String,
    val peer: String,
    val dispatchedAt: Instant,
    val acceptedAt: Instant?,
    val serverStartedAt: String?,
    val serverFinishedAt: String?,
    val state: String,
    val serverAppVersion: String?,
    val serverEngineVersion: String?,
) {
    /** Anything whose state is not "running" counts as finished. */
    val isNotRunning: Boolean get() = state != "running"

    companion object {
        /** The version of this type's stored form, as a flag bit. */
        const val FLAGS: Int = 1
    }
}
