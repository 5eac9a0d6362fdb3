package com.taldarix.nightfront.ui

import com.taldarix.nightfront.notify.RunStatus

/**
 * Detached carries no data; only Ended holds a finished run's outcome.
 */
sealed interface SessionState {
    data object Detached : SessionState
    /** A finished run and its [outcome]. */
    data class Ended(val outcome: RunStatus) : SessionState
}
