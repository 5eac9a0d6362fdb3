package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Waits on pointer events forever without acting on any of them. */
internal object FlowCollectorLauncher : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // Each event is awaited and dropped; the loop ends only when the pointer-input
                // coroutine is cancelled.
                awaitPointerEvent()
            }
        }
    }
}
