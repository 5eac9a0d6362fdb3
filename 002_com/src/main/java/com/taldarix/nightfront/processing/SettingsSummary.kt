package com.taldarix.nightfront.processing

/** The settings a stacking run used, one line per processing stage. */
data class SettingsSummary(
    val registration: String,
    val frameSelection: String,
    val backgroundExtraction: String,
    val integration: String,
    val drizzle: String,
    val output: String,
)
