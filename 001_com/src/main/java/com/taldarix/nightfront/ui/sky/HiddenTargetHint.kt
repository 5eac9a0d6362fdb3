package com.taldarix.nightfront.ui.sky

/**
 * The readout for targets in view that were not outlined, so the user knows to zoom in. `null`
 * when there are none.
 */
object HiddenTargetHint {

    /**
     * Zero or negative gives null; exactly 1 uses the singular "target".
     */
    fun hiddenTargetsMessage(count: Int): String? =
        if (count <= 0) null
        else "$count more ${if (count == 1) "target" else "targets"} in view not outlined; zoom in to see them"
}
