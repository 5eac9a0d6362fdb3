/*
 * A sealed set of run states: two singletons, and four that carry a log snapshot, a message or
 * scan progress; statusOf yields an outcome only for an ended session.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.LogScanProgress
import com.taldarix.nightfront.ninalog.LogSnapshot
import com.taldarix.nightfront.notify.RunStatus

sealed interface RunState {
    data object IdleState : RunState {
        /**
         * A data object would print IdleState; this gives the shorter Idle.
         */
        override fun toString(): String = "Idle"
    }

    class ItemState(val entry: LogSnapshot) : RunState

    class WarningState(val message: String) : RunState

    class FailureState(val message: String) : RunState

    class ReadyState(val state: LogScanProgress) : RunState

    data object CancelledState : RunState {
        override fun toString(): String = "Cancelled"
    }
}

/** The run status of an ended session; null otherwise. */
fun SessionState?.statusOf(): RunStatus? = (this as? SessionState.Ended)?.outcome
