package com.taldarix.nightfront.ui.components

/**
 * Data describing a block rule.
 */
class BlockRule(
    private val id: String,
    val hostLabel: String,
    val startEpochSec: Long,
    val endEpochSec: Long,
    val walled: Boolean,
    private val reason: String?,
    val label: String,
)
