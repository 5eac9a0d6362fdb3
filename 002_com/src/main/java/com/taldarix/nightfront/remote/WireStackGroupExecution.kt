/*
 * Serializable record that bundles one group's label with its master, stage and frame-verdict
 * results.
 */
package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

@Serializable
data class WireStackGroupExecution(
    val label: String,
    val masters: List<WireMasterResult>,
    val stages: List<WireStageResult>,
    val verdicts: List<WireFrameVerdict>,
)
