package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.Planner
import com.taldarix.nightfront.astro.SkyPoint
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.OrbitalTrack
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.ui.BookingForm
import java.time.LocalDate

/** Builds [CometFrame]s from a booking form. */
internal object CometFrameFactory {
    /**
     * Builds the frame at the night's start epoch, or null when the form has no
     * motion, its motion is not a comet, no orbit is built, the sample is not
     * finite, or sampling throws.
     */
    fun buildFrame(
        form: BookingForm,
        date: LocalDate,
        location: Location,
        twilight: TwilightType,
    ): CometFrame? {
        val motion = form.motion ?: return null
        // Only motions of kind "comet" produce a frame.
        if (motion.kind != "comet") return null
        // Only the first element of the built result is used, and a null orbit gives no frame.
        val orbit = Planner.buildOrbit(motion, location).first
            as OrbitalTrack? ?: return null
        // The frame is sampled at the night's start for this date, location and twilight.
        val sampleEpoch = Planner.nightStartEpoch(date, location, twilight)
        // Catching Throwable means errors as well as exceptions from stateAt or tailAt return
        // null.
        return try {
            val orbitState = orbit.stateAt(sampleEpoch)
            val tail = orbit.tailDirectionAt(sampleEpoch)
            // These checks run after both samples are taken, so non-finite coordinates or a
            // non-finite tail angle return null.
            if (!orbitState.raDeg.isFinite() || !orbitState.decDeg.isFinite()) return null
            if (!tail.positionAngleDeg.isFinite()) return null
            CometFrame(
                night = date,
                epochSec = sampleEpoch,
                head = SkyPoint(orbitState.raDeg, orbitState.decDeg),
                tail = tail,
                motion = motion,
                orbit = orbit,
            )
        } catch (e: Throwable) {
            null
        }
    }
}
