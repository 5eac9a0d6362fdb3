package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

/**
 * A job record in its wire form.
 *
 * Only [jobId], [job] and [state] are required; every other field
 * defaults to `null` when absent.
 */
@Serializable
data class JobRecord(
    val jobId: String,
    val job: RemoteJob,
    val state: String,
    val serverStartedAt: String? = null,
    val serverFinishedAt: String? = null,
    val outcome: JobOutcomeWire? = null,
    val serverAppVersion: String? = null,
    val serverEngineVersion: String? = null,
) {
    companion object {
        /**
         * Decode a `JobRecord` from JSON text, passing the parsed
         * element through [StackDefaults.applyDefaults] first.
         */
        fun fromJson(s: String): JobRecord {
            // Parsed to a tree first so applyDefaults can patch it before typed decoding; text
            // that is not valid JSON throws here, before any defaults run.
            val raw = SettingsDiffer.json.parseToJsonElement(s)
            // Decoding reuses the same SettingsDiffer.json configuration as parsing.
            return SettingsDiffer.json.decodeFromJsonElement<JobRecord>(
                serializer(),
                StackDefaults.applyDefaults(raw),
            )
        }
    }
}
