package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the finder's search in [scope] when the event matches, and reports
 * whether it did.
 */
private class TapHitTest(
    private val finder: ObjectFinder,
    private val scope: CoroutineScope,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val canHit = ObjectFinder.isSubmitKey(event.key, event.type)
        // The search starts only when the event matches, and the same flag goes back to the
        // caller.
        if (canHit) finder.search(scope)
        return canHit
    }
}
