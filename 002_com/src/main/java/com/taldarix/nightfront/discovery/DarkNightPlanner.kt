package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.astro.Airmass
import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.climate.SiteClimateProfile
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.applyHorizon
import java.time.LocalDate
import java.time.Month
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.LongRange

// DarkNightPlanner
//
// Finds dark nights with the twilight calculator and computes observing
// hours for an object over those nights.

object DarkNightPlanner {

    // Per-night data consumed by the exact evaluator.
    data class DarkNight(
        val date: LocalDate,
        val range: LongRange,                  // dark span in seconds
        val monthIndex0: Int,                  // 0-based, for climate lookup
        val clearFraction: Double,             // expected clear-sky fraction
        val nightsRepresented: Int             // nights this sample stands for
    ) {
        // Hours of the dark span times the nights it represents.
        val weightedHours: Double get() = (range.last - range.first) / 3600.0 * nightsRepresented
    }

    // Exact-track result (airmass-weighted scoring).
    data class ExactResult(
        val weightedHours: Double,             // clear-weighted hours divided by airmass
        val expectedClearHours: Double,        // clear-adjusted observing hours
        val bestAltitudeDeg: Double            // max sampled altitude
    )

    // Collects every night with at least ten minutes of darkness, stepping
    // stepDays at a time and keeping only the given months (all if empty).
    fun findDarkNights(
        location: Location,
        twilightType: TwilightType,
        dateFrom: LocalDate,
        dateTo: LocalDate,
        profile: SiteClimateProfile?,
        stepDays: Int = 3,
        months: Set<Month> = emptySet()
    ): List<DarkNight> {
        val nights = ArrayList<DarkNight>()
        var date = dateFrom
        while (!date.isAfter(dateTo)) {
            if (months.isEmpty() || date.month in months) {
                val range = runCatching {
                    TwilightCalculator.nightSpan(date, location, twilightType)
                }.getOrNull()
                // A thrown exception or a null span skips the date. 600 seconds means ten minutes
                // of darkness at least.
                if (range != null && range.last - range.first >= 600) {
                    val monthIndex = date.monthValue - 1
                    val clearFraction =
                        profile?.getClearFractionForMonth(monthIndex) ?: 1.0
                    nights.add(
                        DarkNight(date, range, monthIndex, clearFraction, stepDays)
                    )
                }
            }
            // Each sample stands for stepDays nights, so it carries that count as
            // nightsRepresented. For example, stepDays 3 with a 6-hour span gives weightedHours of
            // 18.
            date = date.plusDays(stepDays.toLong())
        }
        return nights
    }

    // 90 minus the absolute difference between the two angles.
    fun separationScore(separationDeg: Double, idealDeg: Double): Double = (90.0 - abs(idealDeg - separationDeg))

    // Minimum altitude, replaced by the horizon profile's minimum when the
    // profile applies.
    fun horizonAltitude(minAltitudeDeg: Double, profile: HorizonProfile?): Double =
        if (profile != null && profile.hasAtLeastTwoPoints()) profile.minAltitudeDeg else minAltitudeDeg

    // Observing hours over the nights during which the object stays within
    // the hour-angle window above the minimum altitude, using the hour-angle
    // formula; each night counts for the nights it represents.
    fun expectedClearHoursFor(
        raDeg: Double,
        decDeg: Double,
        location: Location,
        nights: List<DarkNight>,
        minAltitudeDeg: Double
    ): Double {
        val phi = Math.toRadians(location.latitude)
        val dec = Math.toRadians(decDeg)
        val minAlt = Math.toRadians(minAltitudeDeg)

        // Hour angle at which the object crosses minAltitude (setting side).
        val cosHa = (sin(minAlt) - sin(phi) * sin(dec)) / (cos(phi) * cos(dec))
        val maxHaDegrees: Double
        when {
            // If cosHa is -1 or less, the object never drops below the minimum altitude, so the
            // whole dark span counts.
            cosHa <= -1.0 -> maxHaDegrees = 180.0        // always above the minimum altitude
            cosHa >= 1.0 -> return 0.0                   // never reaches the minimum altitude
            else -> {
                // A NaN cosHa, as from 0/0 when the latitude or declination is ±90°, fails both
                // branches above and reaches here; it fails this test too, so it is treated as an
                // unlimited window of 180°.
                maxHaDegrees = if (abs(cosHa) <= Double.MAX_VALUE)
                    Math.toDegrees(kotlin.math.acos(cosHa)) else 180.0
            }
        }

        var hours = 0.0
        for (night in nights) {
            // Each sampled night is multiplied by the number of nights it represents.
            hours += clearHoursInRange(
                raDeg, maxHaDegrees, location, night.range
            ) * night.nightsRepresented
        }
        return hours
    }

    private fun clearHoursInRange(
        raDeg: Double,
        maxHaDegrees: Double,
        location: Location,
        range: LongRange
    ): Double {
        // The whole span counts when the hour-angle window is unlimited.
        if (maxHaDegrees >= 180.0) {
            return (range.last - range.first) / 3600.0
        }
        // Sample at 15-minute resolution.
        val step = 15 * 60L
        var hours = 0.0
        var t = range.first
        while (t <= range.last) {
            val ha = HorizonCalculator.signedHourAngle(raDeg, location, t)
            // Each sample inside the window adds a full quarter hour. The final sample at or
            // before range.last is counted as well.
            if (abs(ha) <= maxHaDegrees) hours += step / 3600.0
            t += step
        }
        return hours
    }

    // Exact evaluation: airmass-weighted integration over sampled times,
    // gated by the horizon-adjusted minimum altitude.
    fun evaluateExact(
        raDeg: Double,
        decDeg: Double,
        location: Location,
        nights: List<DarkNight>,
        minAltitudeDeg: Double,
        profile: HorizonProfile?,
        stepSeconds: Long = 5 * 60L
    ): ExactResult {
        var weighted = 0.0
        var clearHours = 0.0
        var best = Double.NEGATIVE_INFINITY
        val dtHours = stepSeconds / 3600.0

        for (night in nights) {
            var t = night.range.first
            while (t <= night.range.last) {
                val altAz = HorizonCalculator.toAltAz(raDeg, decDeg, location, t)
                // The threshold depends on azimuth, so it is recomputed at every sample.
                val threshold = applyHorizon(minAltitudeDeg, profile, altAz.azimuth)
                if (altAz.altitude >= threshold) {
                    if (altAz.altitude > best) best = altAz.altitude
                    // For example, a 5-minute step gives dtHours of 0.0833. A clear fraction of
                    // 0.6 over 3 nights then adds 0.15 hours.
                    val contribution = dtHours * night.clearFraction * night.nightsRepresented
                    clearHours += contribution
                    val airmass = Airmass.airmass(altAz.altitude)
                    // A sample whose airmass is not finite or not positive still adds clear hours
                    // but adds nothing to the weighted total.
                    if (airmass.isFinite() && airmass > 0) {
                        weighted += contribution / airmass
                    }
                }
                t += stepSeconds
            }
        }

        // If no sample ever clears the threshold, best stays at negative infinity and is reported
        // as 0.
        return ExactResult(weighted, clearHours, if (best.isFinite()) best else 0.0)
    }

    // Sum of each night's weighted hours times its clear fraction.
    fun totalWeightedHours(nights: List<DarkNight>): Double = nights.sumOf { it.weightedHours * it.clearFraction }
}
