package com.taldarix.nightfront.ui

import com.taldarix.nightfront.notify.RunStatus

/** One project's result in a batch run. */
data class BatchProjectResult(
    val projectFolder: String,
    /** Summary line for this project. */
    val line: String,
    val ran: Boolean = true,
    val outcome: RunStatus? = null,
)
