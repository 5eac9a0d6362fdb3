/*
 * Returns a fixed descriptive string for each Settings tab and computes nothing.
 */
package com.taldarix.nightfront.ui

// One line per Settings tab, saying what the items inside hold.
object SettingsSectionHints {

    /**
     * The when has no else branch, so it must cover every SettingsSection entry, and adding a tab
     * needs a matching description here.
     */
    fun settingsSectionDescription(section: SettingsSection): String = when (section) {
        SettingsSection.Paths -> "Engines, folders, the Sky gallery and map imagery"
        SettingsSection.Server -> "Let other computers send processing jobs here"
        SettingsSection.Notifications -> "Messages when a processing step ends"
        SettingsSection.Observer -> "Your AAVSO observer code, for transit reports"
        SettingsSection.Appearance -> "Choose light or dark"
        SettingsSection.Updates -> "Whether NightFront looks for a newer release"
    }
}
