package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isPrimaryPressed
import kotlin.jvm.internal.Ref

internal class PointerDownWatcher(
    private val booleanRef: Ref.BooleanRef,
) {
    // The pointer event scope restricts suspension, so this runs as an extension on it.
    suspend fun AwaitPointerEventScope.runOnEvent() {
        // Never returns normally; each event overwrites the flag, so only the latest counts.
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            booleanRef.element = event.buttons.isPrimaryPressed
        }
    }
}
