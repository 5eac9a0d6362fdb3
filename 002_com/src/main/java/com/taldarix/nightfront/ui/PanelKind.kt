/*
 * Two panel kinds, each carrying a display label that matches its name.
 */
package com.taldarix.nightfront.ui

enum class PanelKind(
    val label: String,
) {
    Plan("Plan"),
    Editor("Editor"),
}
