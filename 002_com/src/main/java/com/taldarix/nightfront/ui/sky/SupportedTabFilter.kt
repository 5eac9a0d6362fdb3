package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

/**
 * Key predicate: accepts only keys contained in [pendingKeys], leaving others
 * unconsumed.
 */
internal object SupportedTabFilter : (KeyEvent) -> Boolean {
    fun matches(keyEvent: KeyEvent): Boolean {
        // Only the key is checked, not the event type, so key-down and key-up both match.
        return keyEvent.key in pendingKeys
    }

    override fun invoke(event: KeyEvent): Boolean = matches(event)
}
