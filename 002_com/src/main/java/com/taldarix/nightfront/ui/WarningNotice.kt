package com.taldarix.nightfront.ui

/**
 * A notice with its [text]; [warn] marks it as a warning and [action] is an
 * optional action attached to it.
 */
class WarningNotice(
    val text: String,
    val warn: Boolean,
    val action: String?,
)
