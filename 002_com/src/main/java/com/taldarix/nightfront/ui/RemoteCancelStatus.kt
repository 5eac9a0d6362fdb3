package com.taldarix.nightfront.ui

/** Text of the remote cancel status line, and whether it is enabled. */
data class RemoteCancelStatus(
    val line: String?,
    val enabled: Boolean,
)
