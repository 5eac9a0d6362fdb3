package com.taldarix.nightfront.ninalog

/** One setting in the recency view: its label, its recent figure and its figure since the last change. */
data class RecencyRow(
    val setting: String,
    val recent: String,
    val currentEra: String,
)
