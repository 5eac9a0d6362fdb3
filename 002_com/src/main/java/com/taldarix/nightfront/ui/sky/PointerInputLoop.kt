/*
 * Starts a pointer loop that writes, on the initial pass of each event, whether the primary button
 * is pressed into the shared boolean ref.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class PointerInputLoop(
    private val inputScope: PointerInputScope,
    private val pressed: Ref.BooleanRef,
) {
    suspend fun runInScope(scope: CoroutineScope) {
        inputScope.awaitPointerEventScope { PointerDownWatcher(pressed).run { runOnEvent() } }
    }
}
