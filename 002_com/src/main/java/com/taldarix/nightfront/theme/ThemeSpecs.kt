/*
 * Keeps one fixed scrollbar style per theme mode and hands the matching one to the theme wrapper.
 * Both styles share size, corner shape and hover timing, and differ only in their idle and hover
 * colors.
 */
package com.taldarix.nightfront.theme

import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Per-theme scrollbar styles, provided by [NightFrontTheme]. */
object ThemeSpecs {

    private val darkSpec = ScrollbarStyle(
        minimalHeight = 24.dp,
        thickness = 8.dp,
        shape = RoundedCornerShape(4.dp),
        hoverDurationMillis = 300,
        unhoverColor = Color(0xFF8888AA),
        hoverColor = Color(0xFFDDDDFF),
    )

    private val lightSpec = ScrollbarStyle(
        minimalHeight = 24.dp,
        thickness = 8.dp,
        shape = RoundedCornerShape(4.dp),
        hoverDurationMillis = 300,
        unhoverColor = Color(0xFF9E9EA8),
        hoverColor = Color(0xFF5C5C66),
    )

    /**
     * The `when` covers every ThemeMode with no else branch, so adding a mode will not compile
     * until it gets a style here.
     */
    fun specFor(mode: ThemeMode): ScrollbarStyle = when (mode) {
        ThemeMode.DARK -> darkSpec
        ThemeMode.LIGHT -> lightSpec
    }
}
