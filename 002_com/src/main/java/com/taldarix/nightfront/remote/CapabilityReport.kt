/*
 * Models a serializable capability snapshot (versions, OS, schemas, engines, projects, cores,
 * workspace, jobs), decoded from JSON text by the companion's decode.
 */
package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class CapabilityReport(
    val appVersion: String,
    val os: OsFacts,
    val schemas: Map<String, String>,
    val engines: List<EngineFacts>,
    val projects: ProjectsFacts,
    val cpuCores: Int,
    val workspace: WorkspaceFacts,
    val runningJobId: String?,
    val localRun: String?,
) {
    companion object {
        /**
         * JSON fields that the class does not declare are skipped instead of failing decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** Parses a report from its JSON text. */
        fun decode(text: String): CapabilityReport =
            json.decodeFromString(serializer(), text)
    }
}
