package com.taldarix.nightfront.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState

/** Animates the scroll offset held in [state] from its current value back to zero. */
internal suspend fun scrollOffsetEffect(state: MutableState<Float>) {
  // Suspends until the offset reaches zero; cancelling the caller leaves the last written value.
  animate(initialValue = state.value, targetValue = 0f) { value, _ ->
    state.value = value
  }
}
