package com.taldarix.nightfront.remote

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.Serializable

/**
 * The peer's answer when it accepts a job: the job id, its initial [record], and the echo of the submitted settings.
 */
@Serializable
data class JobAccepted(
    val jobId: String,
    val record: JobRecord,
    val settingsEcho: JsonObject,
)
