package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import com.taldarix.nightfront.astro.SkyView
import kotlin.math.PI
import kotlin.math.max

internal object LabelLayout {
    /**
     * Multiplies focalPx by π/180, e.g. 1000 -> about 17.45.
     */
    fun toRadians(view: SkyView): Double = view.focalPx * PI / 180.0

    // Marker radius from the object's angular size at this scale, never below 14 px.
    fun markerRadius(angularSize: Double?, scale: Double): Float {
        val fromSize = if (
            angularSize != null &&
            angularSize.isFinite() &&
            angularSize > 0
        ) {
            (angularSize * scale / 2.0).toFloat() + 6f
        } else {
            0f
        }
        return max(14f, fromSize)
    }

    // Top-left corner of a label placed above its marker (below it when there's no room
    // above), clamped into the view; null when the anchor is not finite or off-screen.
    fun labelBounds(
        ax: Float,
        ay: Float,
        markerRadius: Float,
        labelWidth: Float,
        labelHeight: Float,
        viewWidth: Float,
        viewHeight: Float,
    ): Offset? {
        if (!ax.isFinite() || !ay.isFinite() ||
            ax < 0 || ay < 0 || ax > viewWidth || ay > viewHeight
        ) {
            return null
        }
        // Leaves a 12 px gap beyond the marker's edge.
        val offset = markerRadius + 8f + 4f
        var labelTop = ay - offset - labelHeight
        // Flips below the marker when a label above would start within 2 px of the top.
        if (labelTop < 2f) {
            labelTop = ay + offset
        }
        val margin = 2f
        // The max keeps the upper bound at least the margin, so coerceIn never gets min > max. A
        // label wider or taller than the view is pinned to the margin.
        val maxX = max(margin, viewWidth - labelWidth - margin)
        val maxY = max(margin, viewHeight - labelHeight - margin)
        return Offset(
            (ax - labelWidth / 2f).coerceIn(margin, maxX),
            labelTop.coerceIn(margin, maxY),
        )
    }

    // Escape pressed down, only while [active].
    fun isDismissKey(
        key: Key,
        type: KeyEventType,
        active: Boolean,
    ): Boolean = active && type == KeyEventType.KeyDown && key == Key.Escape
}
