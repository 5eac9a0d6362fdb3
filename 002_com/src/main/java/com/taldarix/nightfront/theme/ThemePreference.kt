package com.taldarix.nightfront.theme

import androidx.compose.runtime.mutableStateOf

/** Process-wide theme mode, held in Compose state; starts as [ThemeMode.DARK]. */
object ThemePreference {
    /**
     * Held in Compose state so composables that read mode recompose when it is set.
     */
    private val modeState = mutableStateOf(ThemeMode.DARK)

    var mode: ThemeMode
        get() = modeState.value
        set(value) {
            modeState.value = value
        }
}
