package com.taldarix.nightfront.ui.typography

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** The size of the labels drawn on the sky map. */
val labelFontSize: TextUnit = 11.sp
