package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.PreferencesImporter

/**
 * The wording and small decisions behind importing another computer's preferences.
 */
internal object ImportStatusMessages {
    /** The status line for [result], paired with whether it is a warning; null when there was no import. */
    fun describeStatus(result: PreferencesImporter.ImportResult): Pair<String, Boolean>? =
        when (result) {
            // No import means no status line at all, not an empty one.
            PreferencesImporter.ImportResult.None -> null
            is PreferencesImporter.ImportResult.Applied ->
                MoveMessages.importApplied(result.backup?.fileName?.toString()) to false

            // Deferred and Kept are flagged as warnings; only Applied is not.
            PreferencesImporter.ImportResult.Deferred ->
                "Close the other NightFront window, then restart to finish the import." to true

            is PreferencesImporter.ImportResult.Kept ->
                MoveMessages.importStillWaiting(result.reason) to true
        }

    /** Whether both lists are empty. */
    fun bothEmpty(moveAppendix: List<String>, preferencesAppendix: List<String>): Boolean =
        moveAppendix.isEmpty() && preferencesAppendix.isEmpty()
}
