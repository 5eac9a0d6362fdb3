package com.taldarix.nightfront.skymap

/**
 * Sizes an object's marker from its catalogued extents, optionally scaled against
 * a field size.
 */
object SizeCalculator {
    /**
     * The base size: three times [majorArcmin], but no less than 1.6 times
     * [minorArcmin] (or 0.25 without a usable minor value). With no usable major
     * value it is 1.6 times [minorArcmin], or 1.0 when neither value is usable.
     * A value that is not finite and positive counts as unusable.
     */
    fun displaySize(majorArcmin: Double?, minorArcmin: Double?): Double {
        val minorSize = minorArcmin?.takeIf { it.isFinite() && it > 0 }?.let { it * 1.6 }
        val major = majorArcmin?.takeIf { it.isFinite() && it > 0 }
        // Example: major 10 and minor 5 give max(30, 8) = 30. Major 0.05 alone gives max(0.15,
        // 0.25) = 0.25.
        if (major != null) return maxOf(major * 3.0, minorSize ?: 0.25)
        return minorSize ?: 1.0
    }

    /**
     * The base size scaled by `fieldDeg / (fieldDeg - stableDeg)` when [stableDeg]
     * is finite and positive and [fieldDeg] is finite and exceeds it by at least 64.
     * Otherwise the base size is returned unchanged.
     */
    fun scaledSize(majorArcmin: Double?, minorArcmin: Double?, fieldDeg: Double, stableDeg: Double): Double {
        val base = displaySize(majorArcmin, minorArcmin)
        val stable = if (stableDeg.isFinite() && stableDeg > 0) stableDeg else 0.0
        // A gap of at least 64 keeps the divisor positive and the factor between 1 and fieldDeg /
        // 64. Example: field 100 and stable 20 give 1.25.
        if (stable == 0.0 || !fieldDeg.isFinite() || fieldDeg - stable < 64.0) return base
        return base * fieldDeg / (fieldDeg - stable)
    }

    /**
     * The field (degrees) to show an object of [sizeMinutes] across (else [fallbackMinutes]): its
     * display size, but no narrower than [canvasWidthPx] at one arcsecond a pixel. With neither
     * size finite and positive, [fallbackFovDeg] is kept.
     */
    fun importedFov(sizeMinutes: Double?, fallbackMinutes: Double?, canvasWidthPx: Double, fallbackFovDeg: Double): Double {
        val size = sizeMinutes?.takeIf { it.isFinite() && it > 0 }
            ?: fallbackMinutes?.takeIf { it.isFinite() && it > 0 }
            ?: return fallbackFovDeg
        return maxOf(displaySize(size, null) / 60.0, canvasWidthPx / 3600.0)
    }
}
