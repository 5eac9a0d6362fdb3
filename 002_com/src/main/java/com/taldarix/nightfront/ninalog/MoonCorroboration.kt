/*
 * Carries six optional stars, snr and mpsas values, each for moonless and moonlit, compared and
 * hashed field by field.
 */
package com.taldarix.nightfront.ninalog

/**
 * Corroborating values, moonless against moonlit; each value may be null
 * independently.
 */
class MoonCorroboration(
    val starsMoonless: Double?,
    val starsMoonlit: Double?,
    val snrMoonless: Double?,
    val snrMoonlit: Double?,
    val mpsasMoonless: Double?,
    val mpsasMoonlit: Double?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MoonCorroboration) return false

        // The cast to Any? makes this boxed Double equality, so NaN equals NaN, 0.0 and -0.0
        // differ, and null equals only null.
        if (starsMoonless as Any? != other.starsMoonless) return false
        if (starsMoonlit as Any? != other.starsMoonlit) return false
        if (snrMoonless as Any? != other.snrMoonless) return false
        if (snrMoonlit as Any? != other.snrMoonlit) return false
        if (mpsasMoonless as Any? != other.mpsasMoonless) return false
        if (mpsasMoonlit as Any? != other.mpsasMoonlit) return false

        return true
    }

    override fun hashCode(): Int {
        // hashCode on a null value gives 0, so equal instances, including all-null ones, hash the
        // same.
        var result = starsMoonless.hashCode()
        result = 31 * result + starsMoonlit.hashCode()
        result = 31 * result + snrMoonless.hashCode()
        result = 31 * result + snrMoonlit.hashCode()
        result = 31 * result + mpsasMoonless.hashCode()
        result = 31 * result + mpsasMoonlit.hashCode()
        return result
    }

    override fun toString(): String {
        return "MoonCorroboration(starsMoonless=$starsMoonless, starsMoonlit=$starsMoonlit, snrMoonless=$snrMoonless, snrMoonlit=$snrMoonlit, mpsasMoonless=$mpsasMoonless, mpsasMoonlit=$mpsasMoonlit)"
    }
}
