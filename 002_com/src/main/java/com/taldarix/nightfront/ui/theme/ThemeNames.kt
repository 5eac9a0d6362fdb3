package com.taldarix.nightfront.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import com.taldarix.nightfront.theme.NightFrontTheme
import com.taldarix.nightfront.theme.ThemePreference

// The names under which the ui files reach the theme package.

typealias ChartColors = com.taldarix.nightfront.theme.ChartColors
typealias AppColors = com.taldarix.nightfront.theme.ChartColors
typealias ThemeMode = com.taldarix.nightfront.theme.ThemeMode

val LocalAppColors: ProvidableCompositionLocal<ChartColors> get() = com.taldarix.nightfront.theme.LocalAppColors
val LocalChartColors: ProvidableCompositionLocal<ChartColors> get() = com.taldarix.nightfront.theme.LocalAppColors
val LocalNightfrontColors: ProvidableCompositionLocal<ChartColors> get() = com.taldarix.nightfront.theme.LocalAppColors
val AppColorsLocal: ProvidableCompositionLocal<ChartColors> get() = com.taldarix.nightfront.theme.LocalAppColors

/** The theme mode in force, as the settings window reads it. */
object ThemeState {
    val current: ThemeMode get() = ThemePreference.mode
}

/** The palette the main window starts with: the theme mode in force. */
object AppPalette {
    fun default(): ThemeMode = ThemePreference.mode
}

/** The main window's theme wrapper: [NightFrontTheme] for [mode]. */
@Composable
fun AppTheme(mode: ThemeMode, content: @Composable () -> Unit) = NightFrontTheme(mode, content)
