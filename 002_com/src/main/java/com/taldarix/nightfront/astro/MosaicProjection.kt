package com.taldarix.nightfront.astro

import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The sky position reached from ([ra], [dec]) by the offset ([dxRad],
 * [dyRad]) in radians. A zero offset returns the position itself, with the
 * right ascension normalised to 0..360.
 */
fun applyOffset(
    dxRad: Double,
    dyRad: Double,
    ra: Double,
    dec: Double
): Pair<Double, Double> {
    // Kotlin's mod with a positive modulus returns a value in [0, 360), even for a negative right
    // ascension.
    if (dxRad == 0.0 && dyRad == 0.0) return Pair(ra.mod(360.0), dec)
    // The radian offsets are negated and converted to degrees before they are handed on.
    return CatalogEntry.FieldFrame.offsetFromCentre(
        ra = ra,
        dec = dec,
        rightAscensionDeltaDeg = -Math.toDegrees(dxRad),
        declinationDeltaDeg = -Math.toDegrees(dyRad),
        0.0
    ).let { Pair(it.ra, it.dec) }
}

/**
 * The panel centres for a mosaic plan: a grid of panels around ([centreRa],
 * [centreDec]), spaced by the field of view less the overlap, rotated by
 * [rotationDeg] and mapped onto the sky with [projection]. Panels are numbered
 * from 1, row by row.
 *
 * @param columns the mosaic's column count.
 * @param rows the mosaic's row count.
 * @param overlapFraction the plan's overlap fraction, at least 0.0 and below 1.0.
 * @param fovWidthDeg the field-of-view width, degrees.
 * @param fovHeightDeg the field-of-view height, degrees.
 */
fun mosaicPanels(
    centreRa: Double,
    centreDec: Double,
    rotationDeg: Double,
    columns: Int,
    rows: Int,
    overlapFraction: Double,
    fovWidthDeg: Double,
    fovHeightDeg: Double,
    projection: Projection
): List<MosaicPanel> {
    require(columns >= 1 && rows >= 1) { "Mosaic must have at least one column and one row" }
    // An overlap of 1 would make the step zero and stack every panel on the centre.
    require(overlapFraction >= 0.0 && overlapFraction < 1.0) {
        "Overlap must be at least 0 and below 1 (100% overlap leaves no step between panels)"
    }
    require(fovWidthDeg > 0.0 && fovHeightDeg > 0.0) { "Field of view must be positive" }
    require(centreDec in -90.0..90.0) { "Centre declination must be -90..+90" }

    // Example: a 2° width with 0.2 overlap gives a 1.6° step.
    val stepWidthDeg = fovWidthDeg * (1.0 - overlapFraction)
    val stepHeightDeg = fovHeightDeg * (1.0 - overlapFraction)
    val rotationRad = Math.toRadians(rotationDeg)
    val cosRotation = cos(rotationRad)
    val sinRotation = sin(rotationRad)
    val panels = ArrayList<MosaicPanel>(columns * rows)
    for (row in 0 until rows) {
        for (column in 0 until columns) {
            // The panel's offset from the centre of the grid.
            val columnOffsetDeg = (column - (columns - 1) / 2.0) * stepWidthDeg
            // Both offsets are centred on the grid. Three columns give -1, 0 and +1 steps; two
            // give ±0.5, so with an even count no panel sits on the centre.
            val rowOffsetDeg = (row - (rows - 1) / 2.0) * stepHeightDeg
            // The plane coordinates handed to the projection are in radians.
            val columnOffsetRad = Math.toRadians(columnOffsetDeg)
            val rowOffsetRad = Math.toRadians(rowOffsetDeg)
            // The offset rotated by the mosaic rotation.
            val eastCoordinate = columnOffsetRad * cosRotation + rowOffsetRad * sinRotation
            // Positive rotation turns the east and north axes by the same angle.
            val northCoordinate = -columnOffsetRad * sinRotation + rowOffsetRad * cosRotation
            val (ra, dec) = projection.deproject(
                eastCoordinate,
                northCoordinate,
                centreRa,
                centreDec
            )
            // Using the list size gives 1-based numbering in row-major order, row 0 first.
            panels.add(MosaicPanel(index = panels.size + 1, ra = ra, dec = dec))
        }
    }
    return panels
}

/**
 * The sky position, (RA, Dec) in degrees, of the plane point ([x], [y])
 * about the centre ([centreRa], [centreDec]), at angular distance atan of the
 * point's radius. The centre itself maps to the centre.
 */
fun azimuthalEquidistantDeproject(x: Double, y: Double, centreRa: Double, centreDec: Double): Pair<Double, Double> {
    val rho = hypot(x, y)
    // The zero-radius case must return early because the declination below divides by rho.
    if (rho == 0.0) return Pair(centreRa.mod(360.0), centreDec)
    val angularDistance = atan(rho)
    val centreDecRad = Math.toRadians(centreDec)
    val dec = asin(cos(angularDistance) * sin(centreDecRad) + y * sin(angularDistance) * cos(centreDecRad) / rho)
    val ra = Math.toRadians(centreRa) + atan2(
        x * sin(angularDistance),
        rho * cos(centreDecRad) * cos(angularDistance) - y * sin(centreDecRad) * sin(angularDistance)
    )
    return Pair(Math.toDegrees(ra).mod(360.0), Math.toDegrees(dec))
}

/** Stereographic projection about the centre; null for points not on the centre's hemisphere. */
fun stereographicProject(ra: Double, dec: Double, centreRa: Double, centreDec: Double): Pair<Double, Double>? {
    val raRad = Math.toRadians(ra)
    val decRad = Math.toRadians(dec)
    val centreRaRad = Math.toRadians(centreRa)
    val centreDecRad = Math.toRadians(centreDec)
    val cosAngularDistance = sin(centreDecRad) * sin(decRad) +
        cos(centreDecRad) * cos(decRad) * cos(raRad - centreRaRad)
    // The negated test also returns null for NaN. Points 90° or more from the centre are excluded,
    // and at the antipode the scale would divide by zero.
    if (!(cosAngularDistance > 0.0)) return null
    // At the centre the scale is 1, and it rises to 2 at 90° from it.
    val scale = 2.0 / (1.0 + cosAngularDistance)
    return Pair(
        scale * cos(decRad) * sin(raRad - centreRaRad),
        scale * (cos(centreDecRad) * sin(decRad) -
            sin(centreDecRad) * cos(decRad) * cos(raRad - centreRaRad))
    )
}

/** Gnomonic (tangent plane) projection about the centre; null for points not on the centre's hemisphere. */
fun gnomonicProject(ra: Double, dec: Double, centreRa: Double, centreDec: Double): Pair<Double, Double>? {
    val raRad = Math.toRadians(ra)
    val decRad = Math.toRadians(dec)
    val centreRaRad = Math.toRadians(centreRa)
    val centreDecRad = Math.toRadians(centreDec)
    val cosAngularDistance = sin(centreDecRad) * sin(decRad) +
        cos(centreDecRad) * cos(decRad) * cos(raRad - centreRaRad)
    // The coordinates divide by this cosine, so they grow without bound as a point nears 90° from
    // the centre; zero and below return null.
    if (!(cosAngularDistance > 0.0)) return null
    return Pair(
        cos(decRad) * sin(raRad - centreRaRad) / cosAngularDistance,
        (cos(centreDecRad) * sin(decRad) -
            sin(centreDecRad) * cos(decRad) * cos(raRad - centreRaRad)) / cosAngularDistance
    )
}

/**
 * The great-circle separation of two sky positions, in degrees, by the
 * spherical law of cosines (clamped against float drift).
 *
 * @param ra1 the first position's right ascension, degrees.
 * @param dec1 the first position's declination, degrees.
 * @param ra2 the second position's right ascension, degrees.
 * @param dec2 the second position's declination, degrees.
 */
fun angularSeparation(ra1: Double, dec1: Double, ra2: Double, dec2: Double): Double {
    val ra1Rad = Math.toRadians(ra1)
    val dec1Rad = Math.toRadians(dec1)
    val ra2Rad = Math.toRadians(ra2)
    val dec2Rad = Math.toRadians(dec2)

    // The clamp keeps acos defined for equal or opposite positions, where rounding can exceed ±1.
    return Math.toDegrees(
        acos(
            (sin(dec1Rad) * sin(dec2Rad) + cos(dec1Rad) * cos(dec2Rad) * cos(ra1Rad - ra2Rad))
                .coerceIn(-1.0, 1.0)
        )
    )
}
