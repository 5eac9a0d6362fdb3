package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Filter-offsets data: runs, commits, status entries and an optional list of groups.
 * Every field may be absent from the serialized form and then takes its default.
 */
@Serializable
data class FilterOffsetsProfile(
    @SerialName("Runs") val runs: List<FilterOffsetsRun> = emptyList(),
    @SerialName("Commits") val commits: List<FilterOffsetsCommit> = emptyList(),
    @SerialName("Status") val status: List<FilterOffsetsStatus> = emptyList(),
    @SerialName("Groups") val groups: List<FilterOffsetsGroup>? = null,
)
