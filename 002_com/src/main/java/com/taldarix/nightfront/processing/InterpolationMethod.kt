package com.taldarix.nightfront.processing

/**
 * An interpolation method. [pjsrName] is the PJSR name, null for [AUTO];
 * [label] is the user-facing name.
 */
enum class InterpolationMethod(val id: String, val label: String, val pjsrName: String?) {
    /**
     * AUTO is the only entry without a PJSR name.
     */
    AUTO("auto", "Auto", null),
    NEAREST_NEIGHBOR("nearest", "Nearest neighbor", "NearestNeighbor"),
    BILINEAR("bilinear", "Bilinear", "Bilinear"),
    BICUBIC_SPLINE("bicubic", "Bicubic spline", "BicubicSpline"),
    BICUBIC_B_SPLINE("bicubic-b-spline", "Bicubic B-spline", "BicubicBSpline"),
    LANCZOS3("lanczos3", "Lanczos-3", "Lanczos3"),
    LANCZOS4("lanczos4", "Lanczos-4", "Lanczos4"),
    LANCZOS5("lanczos5", "Lanczos-5", "Lanczos5"),
    MITCHELL_NETRAVALI("mitchell-netravali", "Mitchell-Netravali", "MitchellNetravaliFilter"),
    CATMULL_ROM_SPLINE("catmull-rom-spline", "Catmull-Rom spline", "CatmullRomSplineFilter"),
    CUBIC_B_SPLINE("cubic-b-spline", "Cubic B-spline", "CubicBSplineFilter"),
    CARDINAL_QUINTIC_B_SPLINE("cardinal-quintic-b-spline", "Cardinal quintic B-spline", "CardinalQuinticBSpline");

    /**
     * Matching is exact and case-sensitive, so an id such as "Bilinear" does not match. A null or
     * unknown id falls back to AUTO instead of failing.
     */
    companion object Interpolation_Method_Lookup {
        /** The method with the given [id], or [AUTO] when none matches. */
        fun findById(id: String?): InterpolationMethod = entries.firstOrNull { it.id == id } ?: AUTO
    }
}
