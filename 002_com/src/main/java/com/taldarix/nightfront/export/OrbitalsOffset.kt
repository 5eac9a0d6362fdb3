package com.taldarix.nightfront.export

/**
 * An angular offset: separation in arcseconds and position angle in degrees.
 */
data class OrbitalsOffset(
    val separationArcsec: Double,
    val positionAngleDeg: Double,
)
