package com.taldarix.nightfront.mosaic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope

/**
 * The app-wide settings window's state: whether it is open and which section it shows. These
 * settings belong to this computer and are shared by every open tab. [scope] runs the window's
 * longer work.
 */
class AppSettingsState(val scope: CoroutineScope) {
    var isOpen by mutableStateOf(false)
    var section by mutableStateOf(SettingsSection.Paths)
}
