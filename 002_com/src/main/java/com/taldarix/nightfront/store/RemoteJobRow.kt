package com.taldarix.nightfront.store

/** One remote job: its id and its JSON payload. */
data class RemoteJobRow(
    val jobId: String,
    val payloadJson: String,
)
