/*
 * For each ThemeMode, checks that the chart text colours and the scheme's onBackground differ from
 * their background by more than 0.5 in luminance, that the dark and light backgrounds sit at
 * opposite ends of the range, and how ThemeMode.fromId maps ids.
 */
package com.taldarix.nightfront.theme

import androidx.compose.ui.graphics.luminance
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ChartColorsTest {
    @Test
    fun `each theme keeps its text readable on its backgrounds and its schemes apart`() {
        for (mode in ThemeMode.entries) {
            val colors = ChartColors.forMode(mode)
            for (text in listOf(colors.labelText, colors.axisLabel, colors.legendText)) {
                assertTrue(abs(text.luminance() - colors.background.luminance()) > 0.5, "$mode")
            }
            assertTrue(abs(ThemeColorSchemes.schemeFor(mode).onBackground.luminance() -
                ThemeColorSchemes.schemeFor(mode).background.luminance()) > 0.5)
        }
        assertTrue(ChartColors.forMode(ThemeMode.DARK).background.luminance() < 0.2)
        assertTrue(ChartColors.forMode(ThemeMode.LIGHT).background.luminance() > 0.8)
        assertEquals(ThemeMode.LIGHT, ThemeMode.fromId("light"))
        // The id sepia maps to DARK.
        assertEquals(ThemeMode.DARK, ThemeMode.fromId("sepia"))
    }
}
