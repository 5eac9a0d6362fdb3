/*
 * Pairs an integer separation in degrees with a width in days; widths match by compareTo, so NaN
 * widths are equal while 0.0 and -0.0 are not.
 */
package com.taldarix.nightfront.ninalog

/** A moon curve: an angular separation and a width in days. */
class MoonCurve(val separationDeg: Int, val widthDays: Double) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MoonCurve) return false

        if (separationDeg != other.separationDeg) return false
        if (widthDays.compareTo(other.widthDays) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = separationDeg.hashCode()
        result = 31 * result + widthDays.hashCode()
        return result
    }

    override fun toString(): String {
        return "MoonCurve(separationDeg=$separationDeg, widthDays=$widthDays)"
    }
}
