/*
 * Turns sky-pane key events into two actions: Escape passes the dismiss callback and flag to
 * triggerFrameAction, while MoveHome or PageUp hand the night, location, text and picker state to
 * handleNightChange. The class is itself a (KeyEvent) -> Boolean.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.taldarix.nightfront.model.Location

/**
 * Key handler for the sky pane: on key-down, Escape dismisses and MoveHome/PageUp
 * start a night change. Returns true only for handled keys.
 */
internal class TapActionHandler(
    private val onDismiss: () -> Unit,
    private val dismissFlag: MutableState<Boolean>,
    private val night: ObservingDate,
    private val location: Location?,
    private val textState: MutableState<String>,
    private val pickerFlag: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    fun handleTap(keyEvent: KeyEvent): Boolean {
        // Key-up and other event types are never acted on and report the key as unhandled.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when (keyEvent.key) {
            Key.Escape -> {
                triggerFrameAction(onDismiss, dismissFlag)
                true
            }
            // Both keys take the same path.
            Key.MoveHome, Key.PageUp -> {
                handleNightChange(night, location, textState, pickerFlag, onDismiss, dismissFlag)
                true
            }
            else -> false
        }
    }

    /**
     * Delegates to handleTap so the instance can be passed straight in as a key-event callback.
     */
    override fun invoke(event: KeyEvent): Boolean = handleTap(event)
}
