package com.taldarix.nightfront.ninalog

/**
 * One target the rotation diagnostic names.
 *
 * [skyAngleMod180Deg] is the target's sky angle and [mechanicalMod180Deg] the matching
 * mechanical angle, both modulo 180 degrees; [mechanicalMod180Deg] is null when no
 * mechanical angle can be given. [observedMechanicalDeg] is every mechanical position seen.
 */
data class RangeTarget(
    val target: String,
    val skyAngleMod180Deg: Double,
    val mechanicalMod180Deg: Double?,
    val observedMechanicalDeg: List<Double>,
)
