package com.taldarix.nightfront.ui.components

import androidx.compose.ui.window.WindowScope

private class WindowFocusCoroutine(
    private val index: Int,
    private val host: WindowScope
) {
    /**
     * A zero or negative index does nothing and returns at once.
     */
    suspend fun runSuspend() {
        // Bring the window to the front once the trigger value is positive.
        if (index > 0) {
            host.window.toFront()
        }
    }
}
