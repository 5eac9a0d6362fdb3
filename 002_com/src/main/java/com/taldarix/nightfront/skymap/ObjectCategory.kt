package com.taldarix.nightfront.skymap

/** How a catalog object is drawn (see [ShapeFactory.toShape]). */
enum class ObjectDetails {
    MARKER,
    CIRCLE,
    ELLIPSE,
}

/**
 * A catalog object's drawn shape: its [kind], the major and minor diameters in degrees, the
 * position angle in degrees, and whether a circle stands in for an object whose minor axis is unknown.
 */
data class ObjectCategory(
    val kind: ObjectDetails,
    val major: Double,
    val minor: Double,
    val angle: Double,
    val filledApproximation: Boolean,
)
