package com.taldarix.nightfront.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.d.aq

/** Animates the scroll offset held in [state] from its current value back to zero. */
internal suspend fun scrollOffsetEffect(state: aq) {
  // Suspends until the offset reaches zero; cancelling the caller leaves the last written value.
  animate(initialValue = readScrollOffset(state), targetValue = 0f) { value, _ ->
    writeScrollOffset(state, value)
  }
}
