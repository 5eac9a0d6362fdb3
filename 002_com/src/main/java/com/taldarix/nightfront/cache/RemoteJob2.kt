/*
 * One remote job's JSON payload, keyed by job id, with its update time and ord.
 */
package com.taldarix.nightfront.cache

data class RemoteJob2(
    val jobId: String,
    val payloadJson: String,
    val updatedUtc: Long,
    val ord: Long,
) {
    override fun toString(): String =
        "Remote_job(job_id=$jobId, payload_json=$payloadJson, updated_utc=$updatedUtc, ord=$ord)"
}
