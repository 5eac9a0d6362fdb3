/*
 * Serializable run summary holding nullable start and finish times and result lists.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * ledger defaults to empty, so serialized input without it still decodes.
 */
@Serializable data class StackRunResult(val version: Int, val startedAt: String?, val finishedAt: String?, val stages: List<StageResult>, val masters: List<MasterResult>, val ledger: List<FrameVerdict> = emptyList())
