/*
 * Serializable container with a version number defaulting to 1 and a list of pending jobs
 * defaulting to empty.
 */
package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

@Serializable
data class PendingRemoteJobsFile(
    val version: Int = 1,
    val jobs: List<PendingRemoteJob> = emptyList()
)
