/*
 * Supplies fixed summary text for each settings section, alongside the labels the enum holds.
 */
package com.taldarix.nightfront.mosaic

// The one-line summary of each settings section.
object SettingsSummaries {
  /**
   * Exhaustive when: a new section won't compile without its summary.
   */
  fun summaryOf(section: SettingsSection): String =
      when (section) {
        SettingsSection.Paths -> "Engines, folders, the Sky gallery and map imagery"
        SettingsSection.Server -> "Let other computers send processing jobs here"
        SettingsSection.Notifications -> "Messages when a processing step ends"
        SettingsSection.Appearance -> "Choose light or dark"
      }
}
