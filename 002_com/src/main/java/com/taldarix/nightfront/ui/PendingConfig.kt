package com.taldarix.nightfront.ui

/**
 * A configuration named at launch that is not open, with the reason and an
 * optional detail.
 */
data class PendingConfig(
    val path: String,
    val launchIndex: Int,
    val reason: ConfigLoadState,
 val detail: String? = null,
)
