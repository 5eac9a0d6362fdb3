/*
 * Turns taps into gallery centering. selectGalleryEntry passes each tap to a TapDetector. On a
 * single tap it stores the current selection. On a completed double tap it centers the matching
 * entry through FramingState.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.CatalogMatcher
import com.taldarix.nightfront.skymap.GalleryEntry
import java.awt.Toolkit

internal object TapHelper {
    /**
     * Read on every access. A failed or non-numeric property gives 500 ms, and values are clamped
     * to 150–1500, so 2000 becomes 1500.
     */
    val clickInterval: Long
        get() = runCatching {
            Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval")
        }.getOrNull()
            ?.let { it as? Number }
            ?.toLong()
            ?.coerceIn(150L, 1_500L)
            ?: 500L

    /**
     * On a single tap, remembers the current selection. On a double tap, centers the gallery
     * entry that was selected and lies under the tap; returns whether that happened.
     */
    fun selectGalleryEntry(
        selection: FramingState,
        taps: TapDetector,
        x: Double,
        y: Double,
        timeMillis: Long,
        gallery: List<GalleryEntry>,
        intervalMillis: Long,
        slopPx: Double,
    ): Boolean {
        val completes = taps.onTap(x, y, timeMillis, intervalMillis, slopPx)
        if (!completes) {
            taps.selectedName = selection.selectedName
            return false
        }
        val mapView = selection.projection ?: return false
        val matchIds = CatalogMatcher.idsCoveringPoint(mapView, gallery, x, y)
        // Prefers the name remembered at the first tap, then the current selection. Either counts
        // only if it is among the ids covering the tap.
        val selectedName = taps.selectedName?.takeIf { it in matchIds } ?: (selection.selectedName?.takeIf { it in matchIds })
            ?: return false
        val entry = gallery.firstOrNull { it.id == selectedName } ?: return false
        selection.centerOnEntry(entry)
        return true
    }
}
