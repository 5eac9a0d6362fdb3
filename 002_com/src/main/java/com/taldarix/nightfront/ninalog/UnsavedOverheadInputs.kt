package com.taldarix.nightfront.ninalog

/**
 * The overhead form's current values and switches, bundled for an unsaved-changes check.
 */
data class UnsavedOverheadInputs(
    val current: OverheadCurrentValues,
    val switches: AutofocusSwitches,
)
