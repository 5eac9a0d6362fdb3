package com.taldarix.nightfront.model

/**
 * A time-stamped run of positions for one target.
 *
 * Sample times need not be evenly spaced. For a time inside the span [stateAt] interpolates
 * between the two bracketing samples; outside it, it clamps to the nearest endpoint. A track
 * with a single sample is returned constant, so [stateAt] never divides by zero.
 *
 * Right ascension is interpolated on the shortest arc to stay continuous across the 0°/360°
 * seam.
 */
data class SampledTrack(
    /** Samples in ascending [TrackSample.epochSec] order. */
    private val samples: List<TrackSample>,
) : MotionModel {

    override fun stateAt(epochSec: Long): SkyPosition {
        // first() throws NoSuchElementException on an empty track.
        val first = samples.first()
        if (epochSec <= first.epochSec) return SkyPosition(first.raDeg, first.decDeg)
        val last = samples.last()
        if (epochSec >= last.epochSec) return SkyPosition(last.raDeg, last.decDeg)

        // epochSec lies strictly inside the span, so some adjacent pair brackets it.
        var hi = 1
        // Relies on ascending order; the loop stops by the last sample because its time exceeds
        // epochSec.
        while (samples[hi].epochSec < epochSec) hi++
        val lo = samples[hi - 1]
        val up = samples[hi]

        // Safe fraction: epochSec > lo.epochSec and up.epochSec >= epochSec here, so
        // up.epochSec > lo.epochSec and the denominator is strictly positive.
        val t = (epochSec - lo.epochSec).toDouble() / (up.epochSec - lo.epochSec).toDouble()

        // Shortest-arc RA interpolation: take the RA difference into [-180, 180] so the track glides
        // across the 0°/360° seam instead of sweeping the long way around it.
        var dra = (up.raDeg - lo.raDeg) % 360.0
        // Example: lo 350°, up 10° gives dra -340°, corrected to +20°.
        if (dra > 180.0) dra -= 360.0 else if (dra < -180.0) dra += 360.0
        var ra = (lo.raDeg + t * dra) % 360.0
        // Kotlin % keeps the dividend's sign, so a negative result is lifted into [0, 360).
        if (ra < 0.0) ra += 360.0
        // Declination has no seam and is interpolated directly.
        val dec = lo.decDeg + t * (up.decDeg - lo.decDeg)
        return SkyPosition(ra, dec)
    }
}
