package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.SkyView

// TapHelper's piece that nothing reaches yet (only SelectionLauncher calls it), moved unchanged out of TapHelper.kt.

internal fun TapHelper.consumeTap(
    selection: Frame,
    mapView: SkyView?,
    taps: TapDetector,
    x: Double,
    y: Double,
    timeMillis: Long,
    intervalMillis: Long,
    slopPx: Double,
    selectOrDismiss: () -> Boolean,
): Boolean {
    val completesGesture = taps.onTap(x, y, timeMillis, intervalMillis, slopPx)
    // A double tap moves the view only when the first tap was not consumed.
    if (completesGesture && taps.isSuppressed && mapView != null && selection.tryMoveBy(mapView, x, y)) return true
    val consumed = selectOrDismiss()
    // Only a first tap records the flag, so the second tap's outcome never overwrites it.
    if (!completesGesture) taps.recordConsumed(consumed)
    return false
}
