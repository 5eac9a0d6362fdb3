package com.taldarix.nightfront.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.taldarix.nightfront.model.CameraControls

/** Composition local for the current camera controls, defaulting to [CameraControls.DEFAULT]. */
val appState: ProvidableCompositionLocal<CameraControls> = compositionLocalOf { defaultAppState() }

/**
 * Used by any reader with no provider above it in the composition.
 */
private fun defaultAppState() = CameraControls.DEFAULT
