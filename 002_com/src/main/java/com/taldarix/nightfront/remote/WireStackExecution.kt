/*
 * Serializable record of a stack run: execution results per group, plus whether the run was
 * cancelled.
 */
package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

@Serializable
data class WireStackExecution(
    val groups: List<WireStackGroupExecution>,
    val cancelled: Boolean,
)
