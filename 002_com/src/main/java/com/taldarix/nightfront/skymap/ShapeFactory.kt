package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.CatalogEntry.FieldFrame
import com.taldarix.nightfront.astro.SkyPoint
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.discovery.excludedObjectTypes
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Builds the on-screen shape for a catalog object. */
public object ShapeFactory {
    /**
     * Build the shape for [obj]. A real major diameter yields an
     * ELLIPSE, or a CIRCLE for excluded types, a missing minor or a
     * minor not smaller than the major. Without a positive major
     * diameter there is no real size, so the result is a MARKER —
     * never a guessed default size.
     */
    public fun toShape(obj: CatalogObject): ObjectCategory {
        val major = obj.majorAxisArcmin
        // Null, NaN, infinite, zero and negative majors all become a MARKER, which samplePerimeter
        // turns into no points.
        if (major == null || !major.isFinite() || major <= 0) {
            return ObjectCategory(
                kind = ObjectDetails.MARKER,
                major = 0.0,
                minor = 0.0,
                angle = 0.0,
                filledApproximation = false,
            )
        }
        val minorRaw = obj.minorAxisArcmin
        // A null, non-finite or non-positive minor counts as absent, so the object gets a filled
        // circle instead of an ellipse.
        val minor = if (minorRaw != null && minorRaw.isFinite() && minorRaw > 0) {
            minorRaw
        } else {
            null
        }

        // Excluded object types are always drawn as an unfilled circle.
        if (obj.otype in excludedObjectTypes) {
            return circleShape(major, filled = false)
        }
        if (minor == null) {
            return circleShape(major, filled = true)
        }
        // A minor equal to or larger than the major gives an unfilled circle, never an ellipse.
        if (minor >= major) {
            return circleShape(major, filled = false)
        }
        // A missing position angle orients the ellipse at 0 degrees.
        val angle = obj.positionAngleDeg ?: 0.0
        return ObjectCategory(
            kind = ObjectDetails.ELLIPSE,
            major = major / 60.0,
            minor = minor / 60.0,
            angle = angle,
            filledApproximation = false,
        )
    }

    /**
     * Sample [count] points around the shape perimeter, parametrically
     * scaled to preserve axis ratio and oriented by position angle
     * (North over East). For MARKER returns an empty list.
     */
    public fun samplePerimeter(
        ra: Double,
        dec: Double,
        shape: ObjectCategory,
        count: Int,
    ): List<SkyPoint> {
        if (shape.kind == ObjectDetails.MARKER) return emptyList()
        // Axes are stored as diameters in degrees, so halving gives the semi-axes: a 30 arcmin
        // major is stored as 0.5, giving a = 0.25.
        val a = shape.major / 2.0
        val b = shape.minor / 2.0
        val angleRad = Math.toRadians(shape.angle)
        val sinAngle = sin(angleRad)
        val cosAngle = cos(angleRad)
        // A count of zero yields an empty list; a negative count throws here.
        val result = ArrayList<SkyPoint>(count)
        for (i in 0 until count) {
            val t = (2.0 * PI * i) / count.toDouble()
            // x = east offset, y = north offset, both in degrees.
            val x = a * cos(t) * sinAngle + b * sin(t) * cos(angleRad)
            val y = a * cos(t) * cosAngle + b * sin(t) * -sinAngle
            // x is east (= -RA offset), y is north.
            val point = FieldFrame.offsetFromCentre(ra, dec, -x, -y, 0.0).let { SkyPoint(it.ra, it.dec) }
            // Non-finite points are dropped, so the result can hold fewer than count points.
            if (point.ra.isFinite() && point.dec.isFinite()) result.add(point)
        }
        return result
    }

    private fun circleShape(diameter: Double, filled: Boolean): ObjectCategory =
        ObjectCategory(
            kind = ObjectDetails.CIRCLE,
            major = diameter / 60.0,
            minor = diameter / 60.0,
            angle = 0.0,
            filledApproximation = filled,
        )
}
