package com.taldarix.nightfront.ui.sky

/** A single on/off flag. */
internal class ToggleState {
    /**
     * Starts off until it is set.
     */
    var enabled: Boolean = false
}
