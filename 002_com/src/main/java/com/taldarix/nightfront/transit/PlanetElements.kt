package com.taldarix.nightfront.transit

import com.taldarix.nightfront.astro.StellarMotion
import kotlinx.serialization.Serializable

/**
 * Orbital geometry and timing elements for a single exoplanet.
 *
 * The [driftCorrectedT0] property gives the reference epoch shifted by the
 * accumulated timing drift in [driftMin].
 *
 * Proper motion fields ([pmRaMasYr], [pmDecMasYr]) and [positionEpochYear] are optional.
 *
 * @property planetName Planet name.
 * @property hostName Host-star name, if known.
 * @property raDeg Right ascension of the host star in degrees.
 * @property decDeg Declination of the host star in degrees.
 * @property hostVMag Apparent V-band magnitude of the host star.
 * @property t0BjdTdb Reference transit epoch in BJD(TDB).
 * @property t0UncDays Uncertainty on [t0BjdTdb] in days.
 * @property periodDays Orbital period in days.
 * @property periodUncDays Uncertainty on [periodDays] in days.
 * @property durationHours Transit duration in hours.
 * @property depthMmag Transit depth in mmag (milli-magnitudes).
 * @property exoClockPriority ExoClock priority, if known.
 * @property publishedTimeSystem Time system of the published ephemeris, if known.
 * @property pmRaMasYr Proper motion in RA (milliarcseconds per year).
 * @property pmDecMasYr Proper motion in declination (milliarcseconds per year).
 * @property positionEpochYear Decimal-year epoch at which [raDeg] and [decDeg] are referenced.
 * @property driftMin Accumulated timing drift in minutes.
 */
@Serializable
data class PlanetElements(
    val planetName: String,
    val hostName: String? = null,
    val raDeg: Double,
    val decDeg: Double,
    val hostVMag: Double? = null,
    val t0BjdTdb: Double,
    val t0UncDays: Double? = null,
    val periodDays: Double,
    val periodUncDays: Double? = null,
    val durationHours: Double,
    val depthMmag: Double? = null,
    val exoClockPriority: String? = null,
    val publishedTimeSystem: String? = null,
    val pmRaMasYr: Double? = null,
    val pmDecMasYr: Double? = null,
    val positionEpochYear: Double? = null,
    val driftMin: Double? = null,
) {
    /**
     * [t0BjdTdb] corrected for accumulated timing drift.
     *
     * The drift in minutes is converted to days (1440 minutes per day); a missing
     * or non-finite drift counts as zero.
     */
    val driftCorrectedT0: Double get() {
        // Filtering here keeps a NaN or infinite drift from turning the corrected epoch into NaN
        // or infinity, so such input yields t0BjdTdb unchanged. Negative drift passes the filter
        // and is applied as is.
        val d = driftMin?.takeIf { it.isFinite() } ?: 0.0
        // Positive drift moves the epoch later and negative drift earlier; for example, 7.2
        // minutes adds 7.2 / 1440 = 0.005 days and -14.4 minutes subtracts 0.01 days. The getter
        // recomputes this on every read.
        return t0BjdTdb + (d / 1440.0)
    }

    /**
     * Planet code derived from [planetName].
     */
    val planetCode: String get() = normalizeKey(planetName)

    /**
     * A [StellarMotion] built from [pmRaMasYr], [pmDecMasYr], and [positionEpochYear].
     */
    val motionFrame: StellarMotion? get() = StellarMotion.Factory.createIfValid(pmRaMasYr, pmDecMasYr, positionEpochYear)
}
