package com.taldarix.nightfront.ui.sky

import androidx.compose.e.j.d.I
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class PointerInputLoop(
    private val inputScope: I,
    private val pressed: Ref.BooleanRef,
) {
    suspend fun runInScope(scope: CoroutineScope) {
        // Each run builds a fresh watcher writing into the shared pressed flag.
        inputScope.a { PointerDownWatcher(pressed).run { runOnEvent() } }
    }
}
