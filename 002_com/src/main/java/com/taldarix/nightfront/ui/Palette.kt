/*
 * Holds the two fixed color sets a readout can use, one for a dark background and one for a light
 * one. The private constructor means callers only ever get the two shared instances from the
 * companion, and forMode picks one from the theme mode.
 */
package com.taldarix.nightfront.ui

import androidx.compose.ui.graphics.Color
import com.taldarix.nightfront.theme.ThemeMode

/** A readout's color channels, resolved for the pane's background. */
class Palette private constructor(
    val background: Color,
    val axis: Color,
    val dot: Color,
    val lineA: Color,
    val lineB: Color,
    val star: Color,
    val spike: Color,
    val ink: Color,
    val muted: Color,
) {
    companion object {
        private val darkPalette =
            Palette(
                background = Color(0xFF0A0C18),
                axis = Color(0xFF23274A),
                dot = Color(0xFF3A3F6E),
                lineA = Color(0xFF4B3FD1),
                lineB = Color(0xFF6C63FF),
                star = Color(0xFFF2C14E),
                spike = Color(0xFFFFF6DE),
                ink = Color(0xFFEDEFF9),
                muted = Color(0xFF8B90B3),
            )

        /**
         * Shares lineA and lineB with the dark set, but uses darker star and spike colors for a
         * pale background.
         */
        private val lightPalette =
            Palette(
                background = Color(0xFFF6F7FC),
                axis = Color(0xFFC3C7DE),
                dot = Color(0xFF9DA2C8),
                lineA = Color(0xFF4B3FD1),
                lineB = Color(0xFF6C63FF),
                star = Color(0xFFE0A00F),
                spike = Color(0xFFE8B13A),
                ink = Color(0xFF1B1E33),
                muted = Color(0xFF5A5F82),
            )

        /**
         * Returns the same instance on every call, so palettes can be compared by identity.
         */
        fun dark(): Palette = darkPalette

        fun light(): Palette = lightPalette

        /**
         * This when has no else branch, so adding a ThemeMode value stops compilation until it
         * gets a palette here.
         */
        fun forMode(mode: ThemeMode): Palette =
            when (mode) {
                ThemeMode.DARK -> dark()
                ThemeMode.LIGHT -> light()
            }
    }
}
