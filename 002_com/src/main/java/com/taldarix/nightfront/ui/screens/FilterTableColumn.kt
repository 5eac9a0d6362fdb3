package com.taldarix.nightfront.ui.screens

import androidx.compose.ui.unit.Dp

/** A filter table column: its header label, tooltip and width. */
internal data class FilterTableColumn(
    val label: String,
    val tip: String,
    val width: Dp,
)
