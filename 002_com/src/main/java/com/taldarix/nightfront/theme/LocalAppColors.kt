package com.taldarix.nightfront.theme

import androidx.compose.runtime.staticCompositionLocalOf

/** The current [ChartColors] palette, provided by [NightFrontTheme]. */
val LocalAppColors = staticCompositionLocalOf<ChartColors> { ChartColors.defaultColors() }
