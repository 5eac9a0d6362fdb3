package com.taldarix.nightfront.ui.screens

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Toggleable columns of the candidates table with their widths.
enum class TableColumn(val width: Dp) {
    /**
     * Widths are in dp and are summed by ColumnLayout.totalWidth.
     */
    Observable(76.dp),
    Ingress(100.dp),
    Mid(100.dp),
    Egress(100.dp),
    MaxAlt(56.dp),
    Depth(84.dp),
    HostV(50.dp),
    Priority(70.dp),
}
