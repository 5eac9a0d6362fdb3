package com.taldarix.nightfront.ui.components

import androidx.compose.ui.unit.sp

// Font sizes for chart text
val chartLabelFontSize = 12.sp

val ChartFontSizeMedium = 13.sp
