package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * The persisted result of a processing run.
 */
@Serializable
data class RunResult(
    val version: Int,
    val startedAt: String?,
    val finishedAt: String?,
    val frames: List<FrameResult>,

    /**
     * The cosmetic-correction settings this run used. Optional and defaulted so a payload without
     * it still decodes.
     */
    val cosmetic: CosmeticRunRecord? = null,
)
