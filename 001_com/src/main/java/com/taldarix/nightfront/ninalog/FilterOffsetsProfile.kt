/*
 * Holds one profile's runs, commits and status entries; each list decodes as empty when its key is
 * missing.
 */
package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FilterOffsetsProfile(
    @SerialName("Runs") val runs: List<FilterOffsetsRun> = emptyList(),
    @SerialName("Commits") val commits: List<FilterOffsetsCommit> = emptyList(),
    @SerialName("Status") val status: List<FilterOffsetsStatus> = emptyList()
)
