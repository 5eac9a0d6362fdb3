package com.taldarix.nightfront.ui.sky

import androidx.compose.e.f.B
import kotlinx.coroutines.CoroutineScope

/** Calls [target] once, ignoring any failure. */
private class ProbeCoroutine(
    private val target: B,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The Result is dropped, so any Throwable from target.a(), including cancellation, never
        // reaches the caller.
        scope.runCatching { target.a() }
    }
}
