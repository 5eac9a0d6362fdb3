package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.model.MoonAvoidanceProfile

/** The geometry and adjustments a moon-avoidance profile is compared with its table by. */
object MoonAngles {
    /**
     * The largest separation a Moon at [moonAltDeg] can have from a target at [targetAltDeg]:
     * with opposite azimuths the great circle runs over the zenith, so 180° less both altitudes.
     */
    fun separationLimit(moonAltDeg: Double, targetAltDeg: Double): Double = 180.0 - moonAltDeg - targetAltDeg

    /** [profile] with the separation and width of the suggested [curve]; the rest of the profile is kept. */
    fun applyRelative(profile: MoonAvoidanceProfile, curve: MoonCurve): MoonAvoidanceProfile =
        profile.copy(separationDeg = curve.separationDeg.toDouble(), widthDays = curve.widthDays)
}
