/*
 * Two target statuses, each with a label matching its name.
 */
package com.taldarix.nightfront.ui.screens

internal enum class TargetStatus(
    val label: String,
) {
    Active("Active"),
    Planned("Planned"),
}
