package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Requests focus whenever a pointer is pressed. Events are observed in the
 * Initial pass and are not consumed.
 */
suspend fun PointerInputScope.invokeEvent(focusRequester: FocusRequester) {
    awaitPointerEventScope {
        while (true) {
            // Initial pass sees the press before child handlers; nothing is consumed, so they
            // still receive it.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type == PointerEventType.Press) {
                // A failing focus request is swallowed so the loop keeps watching.
                runCatching { focusRequester.requestFocus() }
            }
        }
    }
}
