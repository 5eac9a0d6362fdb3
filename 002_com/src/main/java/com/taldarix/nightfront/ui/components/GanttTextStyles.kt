/*
 * Groups the text styles for a Gantt chart's labels, axis, dates and bars.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.ui.text.TextStyle

data class GanttTextStyles(
    val label: TextStyle,
    val axis: TextStyle,
    val date: TextStyle,
    val bar: TextStyle,
)
