package com.taldarix.nightfront.model

/**
 * One observing window of a Target. [startEpochSec] is inclusive and [endEpochSec] exclusive.
 */
data class TargetWindow(
    val targetId: String,
    val startEpochSec: Long,
    val endEpochSec: Long,
)
