/*
 * Computes the Sun's position and altitude from a low-precision solar model and uses them to find
 * dark and visible time windows for a location. Every altitude goes through sunPosition and
 * HorizonCalculator, so each time sample costs one solar position and one horizon conversion.
 * nightSpan and nightSpanAtAltitude fix a window starting at local solar noon and bisect each half
 * of it for the threshold crossing. darkRange and visibleRanges instead step through a given range
 * at a fixed interval and collect runs of qualifying samples.
 */
package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.applyHorizon
import com.taldarix.nightfront.model.resolveZoneId
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

object TwilightCalculator {
    /**
     * Low-precision position of the Sun as (RA, Dec) in degrees.
     */
    fun sunPosition(epochSecond: Long): Pair<Double, Double> {
        val jd = JulianDate.julianDay(epochSecond)
        val t = JulianDate.julianCenturies(jd)
        // Angles are in degrees, and t counts Julian centuries, so each term grows linearly with
        // time before wrapping into 0 to 360.
        val meanLongitude = wrapDegrees(280.46646 + 36000.76983 * t, 360.0)
        val meanAnomaly = Math.toRadians(wrapDegrees(357.52911 + 35999.05029 * t, 360.0))
        // The equation of centre turns the mean anomaly into the correction that is added to the
        // mean longitude to give the true longitude.
        val center = (1.914602 - 0.004817 * t) * sin(meanAnomaly) + 0.019993 * sin(2 * meanAnomaly)
        val trueLongitude = Math.toRadians(wrapDegrees(meanLongitude + center, 360.0))
        val obliquity = Math.toRadians(23.4392911 - 0.013004167 * t)

        val numerator = cos(obliquity) * sin(trueLongitude)
        val denominator = cos(trueLongitude)
        // atan2 keeps the right ascension in the same quadrant as the true longitude; the result
        // is wrapped into 0 to 360 on return.
        val raRad = atan2(numerator, denominator)
        val decRad = asin(sin(obliquity) * sin(trueLongitude))

        return wrapDegrees(Math.toDegrees(raRad), 360.0) to Math.toDegrees(decRad)
    }

    /** Sun altitude below which the sky counts as dark for the given twilight boundary. */
    fun twilightDepth(twilight: TwilightType): Double =
        when (twilight) {
            TwilightType.CIVIL -> -6.0
            TwilightType.NAUTICAL -> -12.0
            TwilightType.ASTRONOMICAL -> -18.0
        }

    /** Sun altitude at [epochSecond] for [location]. */
    fun sunAltitude(location: Location, epochSecond: Long): Double {
        val (ra, dec) = sunPosition(epochSecond)
        return HorizonCalculator.altitudeOf(ra, dec, location, epochSecond)
    }

    /**
     * Longest contiguous sub-range of [range] during which the Sun stays below the twilight
     * boundary, or null if full darkness never occurs.
     */
    fun darkRange(
        range: LongRange,
        location: Location,
        twilight: TwilightType,
        stepSeconds: Long = 300L,
    ): LongRange? {
        // A range with one point or none cannot hold a dark run, so it yields null.
        if (range.first >= range.last) return null
        // 0.05 deg guard band above the twilight depth.
        val threshold = twilightDepth(twilight) + 0.05

        var best: LongRange? = null
        var runStart: Long? = null
        // runEnd holds the last dark sample seen, so a run ends at that sample and not at the
        // first bright one.
        var runEnd = 0L

        fun scan(t: Long) {
            if (sunAltitude(location, t) <= threshold) {
                if (runStart == null) runStart = t
                runEnd = t
            } else {
                runStart?.let { start ->
                    val candidate = start..runEnd
                    // The comparison is strict, so when two runs are equally long the earlier one
                    // is kept.
                    if (best == null || candidate.last - candidate.first > best!!.last - best!!.first) {
                        best = candidate
                    }
                    runStart = null
                }
            }
        }

        var t = range.first
        while (t < range.last) {
            scan(t)
            t += stepSeconds
        }
        // range.last is sampled even when the step skips over it, so a run can reach the exact end
        // of the range.
        scan(range.last)
        runStart?.let { start ->
            val candidate = start..runEnd
            if (best == null || candidate.last - candidate.first > best!!.last - best!!.first) {
                best = candidate
            }
        }

        // A run of a single sample has zero length and is dropped, giving null.
        return best?.takeIf { it.last > it.first }
    }

    fun localDateOf(epochSecond: Long, location: Location): LocalDate {
        val zoned = Instant.ofEpochSecond(epochSecond).atZone(resolveZoneId(location))
        val date = zoned.toLocalDate()
        // Times before local noon belong to the previous evening's night; for example, 03:00 on
        // the 5th gives the 4th.
        return if (zoned.hour < 12) date.minusDays(1) else date
    }

    /** Whether the sky is dark at [epochSecond] (Sun below astronomical twilight). */
    fun isDark(location: Location, epochSecond: Long): Boolean =
        sunAltitude(location, epochSecond) <= twilightDepth(TwilightType.ASTRONOMICAL)

    /**
     * The night belonging to [date]: from the evening crossing of the [twilight] depth to the
     * crossing the following morning.
     */
    fun nightSpan(date: LocalDate, location: Location, twilight: TwilightType): LongRange {
        val threshold = twilightDepth(twilight)
        // Every 15 degrees of longitude moves solar noon by one hour; longitude 30 gives 7200
        // seconds, so noon falls at 10:00 UTC.
        val offsetSeconds = (location.longitude / 15.0 * 3600.0).toLong()
        val astroNoon = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond() + 43200L - offsetSeconds
        // Dusk is searched in the 12 hours after solar noon, and dawn in the 12 hours after that.
        val dusk = findCrossing(astroNoon, astroNoon + 43200L, location, threshold, rising = true)
        val dawn = findCrossing(astroNoon + 43200L, astroNoon + 86400L, location, threshold, rising = false)
        return dusk..dawn
    }

    /** The night span of [date] for an arbitrary Sun [altitude]. */
    fun nightSpanAtAltitude(date: LocalDate, location: Location, altitude: Double): LongRange {
        val threshold = altitude
        val offsetSeconds = (location.longitude / 15.0 * 3600.0).toLong()
        val astroNoon = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond() + 43200L - offsetSeconds
        val dusk = findCrossing(astroNoon, astroNoon + 43200L, location, threshold, rising = true)
        val dawn = findCrossing(astroNoon + 43200L, astroNoon + 86400L, location, threshold, rising = false)
        return dusk..dawn
    }

    private fun findCrossing(
        startEpoch: Long,
        endEpoch: Long,
        location: Location,
        threshold: Double,
        rising: Boolean,
    ): Long {
        var lo = startEpoch
        var hi = endEpoch
        // Thirty halvings shrink the 43200-second window below one second, so the integer midpoint
        // settles on the crossing second.
        repeat(30) {
            val mid = (lo + hi) / 2
            val alt = sunAltitude(location, mid)
            if (rising) {
                // With rising true, a sample above the threshold lies before the crossing, so the
                // lower bound moves up. If the altitude never crosses, the result stays at one end
                // of the window.
                if (alt > threshold) lo = mid else hi = mid
            } else {
                if (alt < threshold) lo = mid else hi = mid
            }
        }
        return (lo + hi) / 2
    }

    /** Sub-ranges of [range] during which (RA, Dec) is at least [minAltitudeDeg] above the horizon. */
    fun visibleRanges(
        raDeg: Double,
        decDeg: Double,
        location: Location,
        range: LongRange,
        minAltitudeDeg: Double,
        stepSeconds: Long,
        profile: HorizonProfile?,
    ): List<LongRange> {
        val ranges = mutableListOf<LongRange>()
        var runStart: Long? = null
        var t = range.first
        while (t <= range.last) {
            val coord = HorizonCalculator.toAltAz(raDeg, decDeg, location, t)
            // The minimum altitude is adjusted by the horizon profile at the object's current
            // azimuth.
            val minimum = applyHorizon(minAltitudeDeg, profile, coord.azimuth)
            val visible = coord.altitude >= minimum
            if (visible && runStart == null) {
                runStart = t
            } else if (!visible && runStart != null) {
                // A closed run ends at the first sample that is not visible, so each range
                // overshoots the true setting by up to one step.
                ranges += runStart..t
                runStart = null
            }
            t += stepSeconds
        }
        runStart?.let { ranges += it..range.last }
        return ranges
    }

    private fun wrapDegrees(value: Double, period: Double): Double {
        val wrapped = value % period
        // Kotlin's remainder keeps the sign of the dividend, so -30 gives -30, and adding the
        // period turns it into 330.
        return if (wrapped < 0) wrapped + period else wrapped
    }

}
