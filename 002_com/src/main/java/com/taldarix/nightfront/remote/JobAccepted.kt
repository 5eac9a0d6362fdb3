package com.taldarix.nightfront.remote

import kotlinx.c.e.C
import kotlinx.serialization.Serializable

/**
 * The peer's answer when it accepts a job: the job id, its initial [record], and the echo of the submitted settings.
 */
@Serializable
internal data class JobAccepted(
    val jobId: String,
    val record: JobRecord,
    val settingsEcho: C,
)
