package com.taldarix.nightfront.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Reports the element's bounds to [onSemantics] under [key] whenever it is positioned.
 * A null callback leaves the modifier unchanged.
 *
 * @param key The key passed back with the bounds.
 * @param onSemantics The callback that receives the key and the bounds.
 */
fun Modifier.withSemantics(key: String, onSemantics: ((String, Rect) -> Unit)?): Modifier {
    // With no listener, no positioning callback is added at all.
    return if (onSemantics == null) {
        this
    } else {
        // Runs on every positioning, so the same key can be reported many times with root-relative
        // bounds.
        this.onGloballyPositioned {
            onSemantics(
                key,
                it.boundsInRoot(),
            )
        }
    }
}
