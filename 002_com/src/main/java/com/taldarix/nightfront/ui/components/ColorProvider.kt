/*
 * Picks a background and content color pair from a Material 3 color scheme, based on whether an
 * item is active and emphasized.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

object ColorProvider {

    fun colorsFor(
        active: Boolean,
        emphasized: Boolean,
        colors: ColorScheme
    ): ColorValue {
        // Both flags together take the error container pair; emphasis outranks active, so an
        // emphasized but inactive item gets the primary container pair.
        return if (emphasized && active) {
            ColorValue(
                color = colors.errorContainer,
                packed = colors.onErrorContainer
            )
        } else if (emphasized) {
            ColorValue(
                color = colors.primaryContainer,
                packed = colors.onPrimaryContainer
            )
        } else if (active) {
            // Without emphasis no background is given, so color is null and only packed changes.
            ColorValue(
                color = null,
                packed = colors.error
            )
        } else {
            ColorValue(
                color = null,
                packed = colors.onSurface
            )
        }
    }

    class ColorValue(
        val color: Color?,
        val packed: Color
    )
}
