/*
 * Maps each theme mode to a Material colour scheme, built once from the library defaults.
 */
package com.taldarix.nightfront.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme

/** The Material colour scheme of each [ThemeMode]. */
object ThemeColorSchemes {
    private val dark = darkColorScheme()
    private val light = lightColorScheme()

    /**
     * The when has no else branch, so a new mode needs its own branch.
     */
    fun schemeFor(mode: ThemeMode): ColorScheme = when (mode) {
        ThemeMode.DARK -> dark
        ThemeMode.LIGHT -> light
    }
}
