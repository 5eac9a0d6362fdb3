package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** Calls [target] once, ignoring any failure. */
private class ProbeCoroutine(
    private val target: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The Result is dropped, so any Throwable from target.requestFocus(), including cancellation, never
        // reaches the caller.
        scope.runCatching { target.requestFocus() }
    }
}
