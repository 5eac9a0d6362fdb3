package com.taldarix.nightfront.astro

import kotlin.math.atan
import kotlin.math.hypot

/** The field-of-view limits of the sky view's stereographic projection. */
internal object FieldLimits {
    /**
     * The widest field across [widthPx] that keeps the whole viewport in the front hemisphere the
     * view draws: its corners then sit 90° from the centre. A corner at radius r lies 2f·tan(45°)
     * out, and the field puts the half width at 2f·tan(field/4), so tan(field/4) = (w/2)/r.
     */
    fun maxFieldDeg(widthPx: Double, heightPx: Double): Double =
        4.0 * Math.toDegrees(atan(widthPx / hypot(widthPx, heightPx)))
}
