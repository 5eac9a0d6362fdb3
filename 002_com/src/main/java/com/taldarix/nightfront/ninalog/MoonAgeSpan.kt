/*
 * Value type for a span of moon ages, equal by bound-wise compareTo, so NaN matches NaN and 0.0
 * differs from -0.0.
 */
package com.taldarix.nightfront.ninalog

/** A span of moon ages, in days. */
class MoonAgeSpan(val fromDays: Double, val toDays: Double) {
    /**
     * True for 25.0 to 3.0; false for equal bounds or when either bound is NaN.
     */
    val isInverted: Boolean get() = fromDays > toDays

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MoonAgeSpan) return false

        if (fromDays.compareTo(other.fromDays) != 0) return false
        if (toDays.compareTo(other.toDays) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = fromDays.hashCode()
        result = 31 * result + toDays.hashCode()
        return result
    }

    override fun toString(): String {
        return "MoonAgeSpan(fromDays=$fromDays, toDays=$toDays)"
    }
}
