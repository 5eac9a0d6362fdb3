/*
 * The Settings tabs, each carrying the label shown on it.
 */
package com.taldarix.nightfront.ui

enum class SettingsSection(val label: String) {
    Paths("Paths"), Server("Server"), Notifications("Notifications"),
    Observer("Observer"), Appearance("Appearance"), Updates("Updates"),
}
