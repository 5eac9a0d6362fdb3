package com.taldarix.nightfront.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes long suspend operations; [isBusy] tells callers whether one is running.
 */
object SuspendGuard {
    private val mutex = Mutex()
    private val busy: MutableState<Boolean> = mutableStateOf(false)

    /** True while a guarded operation is running. Compose-observable. */
    val isBusy: Boolean get() = busy.value

    suspend fun <T> runExclusive(block: suspend () -> T): T {
        // Later callers suspend until the running block finishes. Busy is only set while holding
        // the lock, so waiting callers never change it.
        mutex.withLock {
            busy.value = true
            try {
                return block()
            } finally {
                busy.value = false
            }
        }
    }
}
