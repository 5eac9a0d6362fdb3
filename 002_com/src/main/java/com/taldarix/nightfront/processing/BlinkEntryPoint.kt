/*
 * Derives the blink control's label and enabled state from the inbox frame count and the usable
 * and busy flags; isUsable equals isReady, and isInboxActive equals hasInboxFrames.
 */
package com.taldarix.nightfront.processing

data class BlinkEntryPoint(
    private val inboxFrames: Int,
    private val usable: Boolean,
    private val busy: Boolean,
) {
    val hasInboxFrames: Boolean
        get() = inboxFrames > 0

    /**
     * A positive count is shown in the label; otherwise a placeholder label is returned.
     */
    fun inboxLabel(): String {
        return if (hasInboxFrames) {
            "Blink $inboxFrames"
        } else {
            "Blink ▾"
        }
    }

    val isReady: Boolean
        get() = usable && !busy

    val isUsable: Boolean
        get() = isReady

    val isReadyWithFrames: Boolean
        get() = isReady && hasInboxFrames

    val isInboxActive: Boolean
        get() = hasInboxFrames

    val isInboxEmpty: Boolean
        get() = !hasInboxFrames
}
