package com.taldarix.nightfront.model.plan

import kotlinx.serialization.Serializable

/** One manually placed block on a night board. */
@Serializable
data class ManualBlock(
    val id: String,
    val targetName: String,
    val filterNames: List<String>?,
    val startEpochSec: Long,
    val durationSec: Long,
) { val endEpochSec: Long get() = startEpochSec + durationSec }
