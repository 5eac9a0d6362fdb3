/*
 * Groups three widths: a status row's segment item, button and label.
 */
package com.taldarix.nightfront.ui.components

data class StatusControlWidths(
    val segmentItem: Float,
    val button: Float,
    val label: Float,
)
