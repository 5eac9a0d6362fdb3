package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Watches presses on the sky pane in the [PointerEventPass.Initial] pass, without
 * consuming them, and requests focus for [focusRequester] on each press. While the
 * sheet is open, a press on the right-edge strip of [SheetWidth] is ignored.
 */
internal fun Modifier.pointerSkySeed(
    paneState: SkyPaneState,
    focusRequester: FocusRequester,
): Modifier = pointerInput(paneState, focusRequester) {
    // The loop runs until pointerInput cancels it, which happens when paneState or focusRequester
    // change.
    awaitPointerEventScope {
        while (true) {
            // The Initial pass sees a press before children do, so focus is requested even when a
            // child consumes the tap.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type != PointerEventType.Press) continue
            val x = event.changes.firstOrNull()?.position?.x

            // Presses over the open sheet at the right edge are left alone.
            if (paneState.isSheetOpen && x != null && x >= size.width - SheetWidth.toPx()) continue

            // A failed focus request is ignored.
            runCatching { focusRequester.requestFocus() }
        }
    }
}
