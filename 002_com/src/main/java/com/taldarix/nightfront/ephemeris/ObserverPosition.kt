package com.taldarix.nightfront.ephemeris

import com.taldarix.nightfront.model.Location
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sign

/**
 * The position of a body as seen by an observer, from its orbital elements.
 *
 * @param frame the body's orbital elements.
 * @param propagator the observer's heliocentric position over time.
 */
class ObserverPosition(
    val frame: OrbitalElements,
    private val propagator: Propagator = EarthHeliocentricPosition,
) {
    /** Where the body is in the equatorial frame, seen from [location]. */
    fun astrometricAt(t: Double, location: Location): AstrometricPosition = solveLightTime(t, location).astrometric

    /** The position angle of the sun-to-body direction on the sky and the phase angle, both in degrees. */
    fun horizontalAt(t: Double, location: Location?): TailDirection {
        val s = solveLightTime(t, location)
        // Unit sight line from the observer to the body.
        val toNucleus = s.bodyPosition.minus(s.observerVector).scale(1.0 / s.bodyPosition.minus(s.observerVector).norm())
        // East on the sky: perpendicular to the pole (z) and the sight line.
        val east = Vec3(-toNucleus.y, toNucleus.x, 0.0)
        // d × (z × d) is the pole's part across the sight line. East and north both have length
        // cos(dec), so atan2 needs no normalising.
        val north = toNucleus.cross(east)

        // East of north, in [0, 360).
        val positionAngle = Math.toDegrees(atan2(s.bodyPosition.dot(east), s.bodyPosition.dot(north))).let { angle ->
            val m = angle % 360.0
            // Negative remainders are shifted up by 360, so -90 becomes 270.
            if (m != 0.0 && sign(m) != sign(360.0)) m + 360.0 else m
        }
        // Positions are heliocentric, so this points from the body to the Sun.
        val anti = s.bodyPosition.scale(-1.0)
        val toObserver = s.observerVector.minus(s.bodyPosition)
        // Angle at the body between the directions to the Sun and to the observer.
        val phaseAngle = Math.toDegrees(atan2(anti.cross(toObserver).norm(), anti.dot(toObserver)))
        return TailDirection(positionAngle, phaseAngle)
    }

    /**
     * The body's heliocentric position, taken back by the light time, the observer's position at [t],
     * and the astrometric position between them. A null [location] leaves out the observer's offset
     * from the propagator's position.
     */
    fun solveLightTime(t: Double, location: Location?): LightTimeSolution {
        val earth = propagator.propagate(t).let { e -> if (location != null) e.plus(CoordinateTransforms.geocentricObserver(location, t)) else e }
        var lightDays = 0.0
        // The first guess ignores light time.
        var body = OrbitPropagator.equatorialPosition(frame, t)
        var observerSun = body.minus(earth)
        // Iterate until the light time changes by less than 1e-9 days.
        for (iteration in 0 until 8) {
            // Example: 1 AU gives about 0.005776 days, roughly 8.3 minutes.
            val newLightDays = observerSun.norm() / SPEED_OF_LIGHT_AU_PER_DAY
            val done = abs(newLightDays - lightDays) < 1e-9
            lightDays = newLightDays
            body = OrbitPropagator.equatorialPosition(frame, t - lightDays)
            observerSun = body.minus(earth)
            if (done) break
        }
        return LightTimeSolution(
            bodyPosition = body,
            observerVector = earth,
            astrometric = AstrometricPosition(observerSun.raDeg(), observerSun.decDeg(), observerSun.norm(), lightDays),
        )
    }

    /**
     * bodyPosition is heliocentric at t minus the light time. observerVector is the observer at t
     * itself.
     */
    class LightTimeSolution(val bodyPosition: Vec3, val observerVector: Vec3, val astrometric: AstrometricPosition)

    private companion object {
        /** Speed of light in AU per day. */
        const val SPEED_OF_LIGHT_AU_PER_DAY = 173.1446326846693
    }
}
