/*
 * Two statuses, each exposing its display label through getLabel.
 */
package com.taldarix.nightfront.ui.screens

internal enum class TargetStatus(private val label: String) {
    Active("Active"),
    Planned("Planned");

    fun getLabel(): String {
        return label
    }
}
