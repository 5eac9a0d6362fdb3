package com.taldarix.nightfront.theme

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

/** App theme wrapper: the Material color scheme for [theme], plus the [LocalAppColors]
 *  palette and the scrollbar style for the same theme, scoped to [content]. */
@Composable
fun NightFrontTheme(
    theme: ThemeMode,
    content: @Composable () -> Unit,
) {
    // Rebuilt only when the theme changes.
    val colorScheme = remember(theme) { ThemeColorSchemes.schemeFor(theme) }
    // The palette and scrollbar style are looked up on each recomposition, unlike the remembered
    // color scheme, but all three follow the same theme.
    CompositionLocalProvider(
        LocalAppColors provides ChartColors.forMode(theme),
        LocalScrollbarStyle provides ThemeSpecs.specFor(theme),
    ) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
