package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/** One asteroid/comet's published orbital elements. */
@Serializable
data class OrbitalElementsConfig(
    /** Epoch as a TDB Julian Date, or `null` if not provided. */
    val epochJdTdb: Double? = null,
    /** Eccentricity. */
    val e: Double? = null,
    /** Periapsis distance. */
    val q: Double? = null,
    /** Semi-major axis. */
    val a: Double? = null,
    /** Inclination. */
    val i: Double? = null,
    /** Longitude of the ascending node. */
    val om: Double? = null,
    /** Argument of periapsis. */
    val w: Double? = null,
    /** Mean anomaly. */
    val ma: Double? = null,
    /** Time of perihelion passage as a TDB Julian Date. */
    val tp: Double? = null,
    val orbitId: String? = null,
    /** Whether non-gravitational forces are modeled for this orbit. */
    val nonGravitational: Boolean? = null,
)
