package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.applyHorizon
import java.time.LocalDate

/**
 * Night-time sampling of targets and the moon on a shared 300 s grid running from
 * geometric sunset to sunrise.
 *
 * A night with no geometric sunset/sunrise, or one shorter than 10 minutes, yields null.
 */
object DaylightCalculator {

    /**
     * Geometric sunset to sunrise for [date] (sun at −0.833°), or null if there is none or it
     * lasts less than 10 minutes. [NightSpan.dusk]/[NightSpan.dawn] are
     * filled when the dark span for [twilight] exists and lasts at least 10 minutes.
     */
    fun nightSpan(date: LocalDate, location: Location, twilight: TwilightType): NightSpan? {
        // Any exception from the twilight calculation is treated the same as a night with no
        // sunset or sunrise.
        val geometric = runCatching {
            TwilightCalculator.nightSpanAtAltitude(date, location, -0.833)
        }.getOrNull() ?: return null
        // 600 s is the 10-minute minimum; shorter nights are rejected entirely.
        if (geometric.last - geometric.first < 600) return null
        val civil = runCatching {
            TwilightCalculator.nightSpan(date, location, twilight)
        }.getOrNull()?.takeIf { it.last - it.first >= 600 }
        return NightSpan(
            sunset = geometric.first,
            dusk = civil?.first,
            dawn = civil?.last,
            sunrise = geometric.last,
        )
    }

    /**
     * Build a target's night schedule at the shared 300 s grid: altitude, azimuth and the
     * horizon-adjusted value at every step, plus the visible ranges over the dark span.
     */
    fun buildSchedule(
        ra: Double,
        dec: Double,
        location: Location,
        span: NightSpan,
        margin: Double,
        profile: HorizonProfile?,
    ): TargetNightTrack {
        val grid = stepTimes(span)
        val samples = grid.map { epoch ->
            val altAz = HorizonCalculator.toAltAz(ra, dec, location, epoch)
            TrackSample(
                t = epoch,
                altDeg = altAz.altitude,
                azDeg = altAz.azimuth,
                floorDeg = applyHorizon(margin, profile, altAz.azimuth),
            )
        }
        // Visibility is swept every 3 min over the dark span only, rather than on the 5-min
        // plot grid; no dark span means no visible ranges.
        val dark = span.night
        val night = if (dark == null) {
            emptyList()
        } else {
            TwilightCalculator.visibleRanges(ra, dec, location, dark, margin, 180L, profile)
        }
        return TargetNightTrack(samples, night)
    }

    /** Moon altitudes at the same 300 s grid. */
    fun sampleSeries(location: Location, span: NightSpan): MoonTrack {
        val grid = stepTimes(span)
        val samples = grid.map { epoch ->
            MoonSample(t = epoch, altDeg = MoonPosition.altitudeAt(location, epoch))
        }
        return MoonTrack(samples, southernHemisphere = location.latitude < 0.0)
    }

    /**
     * Moon disk at [midEpoch]: uses the interpolated moon altitude there if it is above the
     * horizon, otherwise the highest-moon sample. null when there are no samples or the moon
     * never rises that night.
     */
    fun bestSlotAt(track: MoonTrack, midEpoch: Long): MoonDisk? {
        val xs = track.samples
        if (xs.isEmpty()) return null
        val atMid = interpolateAt(xs, midEpoch)
        val (epoch, alt) = if (atMid != null && atMid > 0.0) {
            midEpoch to atMid
        } else {
            // Reached when the midpoint falls outside the sampled night or the moon is at or below
            // the horizon there.
            val peak = xs.maxBy { it.altDeg }
            // If even the highest sample is at or below 0°, the moon stays down all night.
            if (peak.altDeg <= 0.0) return null
            peak.t to peak.altDeg
        }
        // Waxing while the lunar age is below half a synodic month.
        val waxing = MoonPosition.lunarAge(epoch) < 14.765295
        return MoonDisk(
            t = epoch,
            altDeg = alt,
            illuminatedFraction = MoonPosition.illuminatedFraction(epoch),
            waxing = waxing,
            litLimbOnRight = waxing != track.southernHemisphere,
        )
    }

    /** The shared grid: 300 s steps from sunset to sunrise, endpoints included. */
    private fun stepTimes(span: NightSpan): List<Long> {
        // This is the capacity hint: one entry per 300 s step plus the endpoints. For a 3600 s
        // night it is 14, while 13 samples are added.
        val size = ((span.sunrise - span.sunset) / 300).toInt() + 2
        return buildList(size) {
            var t = span.sunset
            while (t < span.sunrise) {
                add(t)
                t += 300
            }
            // Sunrise is always appended, so the last gap is shorter than 300 s when the night
            // length is not a multiple of 300.
            add(span.sunrise)
        }
    }

    /** Linear interpolation of altitude at [epochSecond] between grid samples (null outside). */
    private fun interpolateAt(xs: List<MoonSample>, epochSecond: Long): Double? {
        if (epochSecond < xs.first().t || epochSecond > xs.last().t) return null
        val i = xs.binarySearch { it.t.compareTo(epochSecond) }
        if (i >= 0) return xs[i].altDeg
        // binarySearch returns -(insertionPoint) - 1, and the bounds check keeps insertionPoint
        // within 1 until size - 1. Here lo is the sample before epochSecond and hi the one after.
        val lo = xs[-i - 2]
        val hi = xs[-i - 1]
        // For example, lo at 0 s, hi at 300 s and epochSecond 100 give frac 1/3.
        val frac = (epochSecond - lo.t).toDouble() / (hi.t - lo.t)
        return lo.altDeg + frac * (hi.altDeg - lo.altDeg)
    }
}
