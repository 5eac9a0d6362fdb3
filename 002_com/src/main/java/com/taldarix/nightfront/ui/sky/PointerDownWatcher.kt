package com.taldarix.nightfront.ui.sky

import androidx.compose.e.j.d.a
import androidx.compose.e.j.d.n
import androidx.compose.e.j.d.q
import kotlin.jvm.internal.Ref

internal class PointerDownWatcher(
    private val booleanRef: Ref.BooleanRef,
) {
    // The pointer event scope restricts suspension, so this runs as an extension on it.
    suspend fun a.runOnEvent() {
        // Never returns normally; each event overwrites the flag, so only the latest counts.
        while (true) {
            val event = this.a(n.Initial)
            booleanRef.element = q.i(event.c())
        }
    }
}
