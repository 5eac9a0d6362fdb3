package com.taldarix.nightfront.ninalog

/** Per-filter breakdown: frames that exposed cleanly, were cut short, or failed. */
data class FlatFilterCount(
    val filter: String,
    val completed: Int,
    val interrupted: Int,
    val failed: Int,
)
