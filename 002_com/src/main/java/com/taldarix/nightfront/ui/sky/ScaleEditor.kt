package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.CatalogEntry.Offset
import com.taldarix.nightfront.skymap.GridLayout
import com.taldarix.nightfront.skymap.GridLayout.Camera

/**
 * Pure methods for editing a [Camera]'s grid size and overlap from the
 * palette.
 */
object ScaleEditor {
    /**
     * Grid steps are clamped to 1–10, so 0 becomes 1 and 25 becomes 10.
     */
    fun withHorizontalSteps(camera: Camera, proposed: Int): Camera =
        camera.copy(columns = proposed.coerceIn(1, 10))

    fun withVerticalSteps(camera: Camera, proposed: Int): Camera =
        camera.copy(rows = proposed.coerceIn(1, 10))

    /** Returns null for unparseable or non-finite input so the caller leaves the value untouched. */
    fun withZoomPercent(camera: Camera, text: String): Camera? {
        // This accepts "25 %", "30px" and comma decimals ("12,5" → 12.5). The suffix does not
        // choose the unit; the current overlap does, so "30px" on a Fixed overlap becomes 0.30.
        val value =
            text.trim()
                .removeSuffix("%")
                .removeSuffix("px")
                .trim()
                .replace(',', '.')
                .toDoubleOrNull()
                ?: return null
        if (!value.isFinite()) return null
        val next =
            when (camera.overlap) {
                is Offset.Fixed -> Offset.Fixed(value / 100.0)
                is Offset.PixelOffset -> Offset.PixelOffset(value)
            }
        return camera.copy(overlap = next)
    }

    /**
     * Converts the stored value to the other unit via the scale's frame
     * width. Without a usable scale, pixels become 0 and a percentage
     * becomes the default overlap.
     */
    fun withUnitToggled(camera: Camera, toPixels: Boolean, scale: CatalogEntry.Bounds?): Camera {
        // If the overlap is already in the requested unit, the camera is returned unchanged.
        if (toPixels == (camera.overlap is Offset.PixelOffset)) return camera
        val factor = scale?.takeIf { it.isValid }?.widthPx?.toDouble()
        val next =
            when (val current = camera.overlap) {
                is Offset.Fixed ->
                    Offset.PixelOffset(factor?.let { Math.round(current.value * it).toDouble() } ?: 0.0)
                is Offset.PixelOffset ->
                    factor?.let { Offset.Fixed(Math.round(current.value / it * 100) / 100.0) }
                        ?: GridLayout.defaultOverlap
            }
        return camera.copy(overlap = next)
    }
}
