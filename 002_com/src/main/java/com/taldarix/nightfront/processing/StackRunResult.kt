package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/** Output of a stacking run. */
@Serializable
data class StackRunResult(
    val version: Int,
    val startedAt: String?,
    val finishedAt: String?,
    val stages: List<StageResult>,
    val masters: List<MasterResult>,
    /** Per-frame verdicts; empty when missing from the serialized form. */
    val ledger: List<FrameVerdict> = emptyList(),
)
