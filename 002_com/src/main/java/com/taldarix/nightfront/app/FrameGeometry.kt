package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.OffsetMode
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/** Geometry helpers for field margins, offset classification and separation formatting. */
object FrameGeometry {
    fun sharpnessFactor(isLandscape: Boolean) = if (isLandscape) 0.3 else 0.47

    /** Whether an orbit is drawn: false only when the elements explicitly report `nonGravitational = false`. */
    fun isOrbitEnabled(config: MotionConfig?) = config?.elements?.nonGravitational != false

    /** True when the angle is a usable sky angle (finite, within ±180°). */
    fun isValidAngle(value: Double) = abs(value) <= 180.0

    /**
     * Arcsec margin: 5″ base + 15 % of the angle (100 % when `useLongFOV`), scaled by
     * max(1, sharpnessFactor / pixelScaleArcsec) when the pixel scale is finite and positive.
     * Null when the angle is not valid.
     */
    fun computeFieldMargin(longAngle: Double, useLongFOV: Boolean, pixelScaleArcsec: Double?): Double? {
        if (!isValidAngle(longAngle)) return null
        // Example: angle 10, useLongFOV false, scale 0.2 gives 6.5 × max(1, 0.47 / 0.2 = 2.35) ≈
        // 15.3.
        val margin = 5.0 + (if (useLongFOV) 1.0 else 0.15) * abs(longAngle)
        // Both checks fail for a null, NaN or infinite scale, so base stays 1.0 and a zero or
        // negative scale never reaches the division.
        val base = if (abs(pixelScaleArcsec ?: Double.NaN) <= Double.MAX_VALUE && (pixelScaleArcsec ?: 0.0) > 0) {
            max(1.0, sharpnessFactor(useLongFOV) / (pixelScaleArcsec ?: 0.0))
        } else 1.0
        return margin * base
    }

    /**
     * Classifies an offset (arcsec, or null when it can't be computed) against the field: beyond half the
     * field = OFF_FRAME, beyond a tenth = OFF_CENTER, otherwise NONE. A null offset is OFF_FRAME; a missing
     * or invalid field gives NONE.
     */
    fun classifyOffset(offsetArcsec: Double?, fovArcsec: Double?): OffsetMode {
        if (offsetArcsec == null) return OffsetMode.OFF_FRAME
        // A NaN or infinite field fails the abs comparison, so it also returns NONE.
        if (!(abs(fovArcsec ?: Double.NaN) <= Double.MAX_VALUE) || (fovArcsec ?: 0.0) <= 0) return OffsetMode.NONE
        val off = offsetArcsec / 3600.0
        return when {
            off > 0.5 * (fovArcsec ?: 0.0) -> OffsetMode.OFF_FRAME
            off > 0.1 * (fovArcsec ?: 0.0) -> OffsetMode.OFF_CENTER
            else -> OffsetMode.NONE
        }
    }

    /**
     * Separation formatting: "±~" prefix, ″ (U+2033) under 59.5″, ′ (U+2032) +1dp under 600″,
     * ′ +0dp under 3600″, ° +1dp from 3600″; "unreliable" when null.
     */
    fun formatSeparation(arcsec: Double?): String {
        if (arcsec == null) return "unreliable"
        val value = when {
            // From 59.5″ the rounded value would print as 60″, so arcminutes take over there.
            arcsec < 59.5 -> "%.0f\u2033".format(Locale.ROOT, arcsec)
            arcsec < 600.0 -> "%.1f\u2032".format(Locale.ROOT, arcsec / 60.0)
            // From 600″ (10′) arcminutes are shown without decimals.
            arcsec < 3600.0 -> "%.0f\u2032".format(Locale.ROOT, arcsec / 60.0)
            else -> "%.1f\u00b0".format(Locale.ROOT, arcsec / 3600.0)
        }
        return "±~$value"
    }
}
