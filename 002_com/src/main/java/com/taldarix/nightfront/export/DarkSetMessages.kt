/*
 * Builds the user-facing reasons why a dark set or filter fails a compatibility check. Each
 * function only formats its arguments into fixed text and keeps no state. The recorded variants
 * tell the user to edit the recorded set, and the others point to the System page.
 */
package com.taldarix.nightfront.export

import com.taldarix.nightfront.model.Binning

/**
 * Shared wording for the dark-set compatibility checks. [recorded] selects the
 * wording for a recorded dark set over the rig's current one.
 */
internal object DarkSetMessages {

    /**
     * FilterMessages.describeMissingFilter returns this text unchanged, so editing it also changes
     * filter-resolution messages.
     */
    fun filterNotListedMessage(filterName: String): String =
        "its filter \"$filterName\" is not in this config's filter list"

    fun darkSetIncompleteMessage(darkSetName: String, recorded: Boolean): String =
        if (recorded) {
            "its recorded dark set $darkSetName: Edit it and press Use the rig's current dark set"
        } else {
            "the dark set $darkSetName: complete it on the System page"
        }

    /**
     * Both counts go through Binning.toTimesLabel, so darks and transits print in the same label
     * form.
     */
    fun darkCountMismatchMessage(darks: Int, transits: Int, recorded: Boolean): String {
        val darkTimes = Binning.toTimesLabel(darks)
        val transitTimes = Binning.toTimesLabel(transits)
        return if (recorded) {
            "its recorded dark set's darks are $darkTimes but it is shot at $transitTimes: Edit it and press Use the rig's current dark set"
        } else {
            "the dark set's darks are $darkTimes but this rig shoots transits at $transitTimes: " +
                "choose $transitTimes darks on the System page"
        }
    }

    fun finderNotTransitMessage(filterName: String): String =
        "Pick transit exposure, not the unknown finder \"$filterName\""
}
