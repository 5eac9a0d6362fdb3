/*
 * Lists the settings sections, each carrying the label shown for it.
 */
package com.taldarix.nightfront.mosaic

enum class SettingsSection(val label: String) {
  Paths("Paths"), Server("Server"), Notifications("Notifications"), Appearance("Appearance"),
}
