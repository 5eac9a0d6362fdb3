package com.taldarix.nightfront.mosaic

import androidx.compose.ui.graphics.Color
import com.taldarix.nightfront.theme.ThemeMode

/**
 * A chart palette, one per theme mode.
 */
class ColorScheme private constructor(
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
    /**
     * Each palette is built once. getDark and getLight return the same instance on every call.
     */
    companion object {
        /** The dark chart theme. */
        private val dark =
            ColorScheme(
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

        /** The light chart theme. */
        private val light =
            ColorScheme(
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

        fun getDark(): ColorScheme = dark

        fun getLight(): ColorScheme = light

        /** The palette for a theme mode. An exhaustive when: a new mode breaks this until it is drawn. */
        fun forMode(mode: ThemeMode): ColorScheme =
            when (mode) {
                ThemeMode.DARK -> getDark()
                ThemeMode.LIGHT -> getLight()
            }
    }
}
