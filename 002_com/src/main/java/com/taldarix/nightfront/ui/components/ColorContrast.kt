/*
 * Maps a ColorScheme to the colors components draw with, and for a given background picks
 * whichever of primaryContainer or onPrimaryContainer has the higher contrast ratio against it.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance

internal object ColorContrast {
    fun getForeground(colorScheme: ColorScheme): Color =
        colorScheme.primary

    fun getBackground(colorScheme: ColorScheme): Color =
        colorScheme.error

    /* The same color at 45% alpha. */
    fun getMutedForeground(colorScheme: ColorScheme): Color =
        colorScheme.tertiary.copy(alpha = 0.45f)

    fun contrastingColor(
        background: Color,
        colorScheme: ColorScheme,
    ): Color {
        // Compositing over the scheme background makes a translucent color opaque, so luminance is
        // measured on what actually shows.
        val foreground = background.compositeOver(colorScheme.background)

        val candidates = listOf(
            colorScheme.primaryContainer,
            colorScheme.onPrimaryContainer,
        )

        return candidates.maxByOrNull { contrastRatio(it, foreground) }!!
    }

    private fun contrastRatio(
        a: Color,
        b: Color,
    ): Double {
        val lumA = a.luminance()
        val lumB = b.luminance()
        val lighter = maxOf(lumA, lumB)
        val darker = minOf(lumA, lumB)
        // White against black gives (1 + 0.05) / (0 + 0.05) = 21; two equal colors give 1.
        return (lighter + 0.05) / (darker + 0.05)
    }
}
