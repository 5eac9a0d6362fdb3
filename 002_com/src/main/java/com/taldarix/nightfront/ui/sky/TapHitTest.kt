package com.taldarix.nightfront.ui.sky

import androidx.compose.e.j.b.b
import androidx.compose.e.j.b.c_2
import androidx.compose.e.j.b.d
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the finder's search in [scope] when the event matches, and reports
 * whether it did.
 */
private class TapHitTest(
    private val finder: ObjectFinder,
    private val scope: CoroutineScope,
) : (c_2) -> Boolean {
    override fun invoke(event: c_2): Boolean {
        val canHit = ObjectFinder.matchesKind(event.b(), event.d())
        // The search starts only when the event matches, and the same flag goes back to the
        // caller.
        if (canHit) finder.search(scope)
        return canHit
    }
}
