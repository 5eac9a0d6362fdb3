/*
 * Produces sky positions and related quantities over time for one body on its orbit, as seen from
 * one site. Each query turns its time argument into a Julian date with DeltaT.utSecondsToJd. It
 * then passes that date and the site to one ObserverPosition engine. The engine is built lazily
 * from the constructor's elements and shared by every method.
 */
package com.taldarix.nightfront.model

import com.taldarix.nightfront.ephemeris.ObserverPosition
import com.taldarix.nightfront.ephemeris.OrbitPropagator
import com.taldarix.nightfront.ephemeris.OrbitalElements
import com.taldarix.nightfront.ephemeris.TailDirection
import com.taldarix.nightfront.astro.DeltaT

/**
 * A [MotionModel] that propagates a body from its orbital elements and
 * observes it from [site].
 */
data class OrbitalTrack(
    val epochJdTdb: Double,
    val perihelionAu: Double,
    val eccentricity: Double,
    val inclinationDeg: Double,
    val ascendingNodeDeg: Double,
    val argPerihelionDeg: Double,
    val perihelionJdTdb: Double,
    private val site: Location,
) : MotionModel {

    /**
     * The engine is built once, on first access, through Kotlin's default synchronized lazy. It is
     * not a constructor property, so data-class equality, hashCode and copy ignore it. A copy
     * builds its own engine.
     */
    private val engine: ObserverPosition by lazy {
        ObserverPosition(
            OrbitalElements(
                epochJdTdb = epochJdTdb,
                perihelionAu = perihelionAu,
                eccentricity = eccentricity,
                inclinationDeg = inclinationDeg,
                ascendingNodeDeg = ascendingNodeDeg,
                argPerihelionDeg = argPerihelionDeg,
                perihelionJdTdb = perihelionJdTdb,
            )
        )
    }

    /**
     * Only right ascension and declination are kept from the astrometric solution. Distance and
     * light time are dropped here, and separationAt reads the distance separately.
     */
    override fun stateAt(timeMs: Long): SkyPosition {
        val jd = DeltaT.utSecondsToJd(timeMs.toDouble())
        val astrometric = engine.astrometricAt(jd, site)
        return SkyPosition(astrometric.raDeg, astrometric.decDeg)
    }

    /** Distance in AU from the astrometric solution at [site]. */
    fun separationAt(timeMs: Long): Double =
        engine.astrometricAt(DeltaT.utSecondsToJd(timeMs.toDouble()), site).distanceAu

    fun airmassAt(timeMs: Long): Double {
        val jd = DeltaT.utSecondsToJd(timeMs.toDouble())
        return engine.astrometricAt(jd, site).lightTimeDays
    }

    fun tailDirectionAt(timeMs: Long): TailDirection =
        engine.horizontalAt(DeltaT.utSecondsToJd(timeMs.toDouble()), site)

    /**
     * Each call runs a full horizontal solution through tailDirectionAt. It then keeps only the
     * position angle, in degrees.
     */
    fun angleAt(timeMs: Long): Double = tailDirectionAt(timeMs).positionAngleDeg

    /** Distance in AU from the Sun, at the light-time-corrected position seen from [site]. */
    fun heliocentricDistanceAu(timeMs: Long): Double =
        engine.solveLightTime(DeltaT.utSecondsToJd(timeMs.toDouble()), site).bodyPosition.norm()

    fun epochMillis(): Long = DeltaT.toUtSeconds(epochJdTdb).toLong()
}
