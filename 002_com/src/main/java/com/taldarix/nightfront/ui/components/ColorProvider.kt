package com.taldarix.nightfront.ui.components

import androidx.compose.material3.A
import androidx.compose.ui.graphics.Color

object ColorProvider {

    fun colorsFor(
        active: Boolean,
        emphasized: Boolean,
        colors: A
    ): ColorValue {
        // Emphasized picks the branch before active; only emphasized states carry a non-null
        // color, the others set packed alone.
        return if (emphasized && active) {
            ColorValue(
                color = colors.y(),
                packed = colors.z()
            )
        } else if (emphasized) {
            ColorValue(
                color = colors.c(),
                packed = colors.d()
            )
        } else if (active) {
            ColorValue(
                color = null,
                packed = colors.w()
            )
        } else {
            ColorValue(
                color = null,
                packed = colors.q()
            )
        }
    }

    class ColorValue(
        val color: Color?,
        val packed: Color
    )
}
