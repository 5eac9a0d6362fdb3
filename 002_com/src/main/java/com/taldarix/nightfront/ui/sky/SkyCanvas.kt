/*
 * Watches every pointer press and moves focus to the given requester, optionally ignoring presses
 * that land over the left panel.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.awaitPresses(
    ignoreTapsOnPanel: Boolean,
    tapInteraction: FocusRequester,
) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass sees presses before child handlers, and nothing is consumed, so
            // children still receive them.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type != PointerEventType.Press) {
                continue
            }
            val change = event.changes.firstOrNull()
            val tapX = change?.position?.x
            if (ignoreTapsOnPanel &&
                tapX != null &&
                tapX < SkyStarfieldMath.panelWidth.toPx()
            ) {
                continue
            }
            // Any exception from requestFocus is swallowed so the loop keeps listening.
            runCatching {
                tapInteraction.requestFocus()
            }
        }
    }
}
