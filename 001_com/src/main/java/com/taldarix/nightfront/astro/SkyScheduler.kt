package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.HorizonCorrection
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate

object SkyScheduler {

    /**
     * Resolves the night bounds for [date] at [location].
     *
     * The outer bounds (start/end) use sunset → sunrise (altitude -0.833°). The dark bounds
     * come from [twilightType]; they are null when that range cannot be resolved or spans
     * less than ten minutes.
     *
     * Returns null if the outer bounds cannot be resolved or span less than ten minutes.
     */
    fun computeNightBounds(
        date: LocalDate,
        location: Location,
        twilightType: TwilightType
    ): NightEvents? {
        // An exception from the sunset-to-sunrise calculation counts as an unresolved night, so it
        // returns null.
        val wideNight = runCatching {
            DateRangeHelper.NightWindows.nightWindow(date, location, -0.833)
        }.getOrNull() ?: return null
        // Any outer night shorter than 600 seconds (ten minutes) produces no plan at all.
        if (wideNight.last - wideNight.first < 600L) return null

        val darkNight = runCatching {
            DateRangeHelper.NightWindows.nightWindow(date, location, twilightType)
        }.getOrNull()

        // A dark range shorter than ten minutes is dropped, but the outer bounds are still
        // returned.
        val dark = if (darkNight != null && darkNight.last - darkNight.first >= 600L) darkNight else null

        return NightEvents(
            start = wideNight.first,
            darkStart = dark?.first,
            darkEnd = dark?.last,
            end = wideNight.last
        )
    }

    fun buildPlan(
        raDeg: Double,
        decDeg: Double,
        location: Location,
        nightEvents: NightEvents,
        minimumAltitudeDegrees: Double,
        horizon: HorizonProfile
    ): ObservationPlan {
        val samples = sampleTimes(nightEvents).map { time ->
            val position = SkyPosition.position(raDeg, decDeg, location, time)
            AltitudeSample(
                epochSeconds = time,
                trueAltitude = position.first(),
                apparentAltitude = position.last(),
                threshold = HorizonCorrection.correction(
                    minimumAltitudeDegrees = minimumAltitudeDegrees,
                    horizon = horizon,
                    azimuthDegrees = position.last()
                )
            )
        }
        // The fine altitude series covers only the dark range, in 180-second steps. Without dark
        // bounds it is empty while the coarse samples remain.
        val darkRange = nightEvents.darkRange()
        val altitudeSeries = if (darkRange != null) {
            DateRangeHelper.NightWindows.altitudeSeries(
                raDeg = raDeg,
                decDeg = decDeg,
                location = location,
                range = darkRange,
                minimumAltitudeDegrees = minimumAltitudeDegrees,
                stepSeconds = 180L,
                horizon = horizon
            )
        } else {
            emptyList()
        }

        return ObservationPlan(samples, altitudeSeries)
    }

    /**
     * Samples the moon's altitude across the night [NightEvents.start, NightEvents.end]
     * at 5-minute intervals.
     */
    fun buildSampleSeries(
        location: Location,
        nightEvents: NightEvents
    ): MoonTimes {
        val samples = sampleTimes(nightEvents).map { time ->
            TimedAltitude(time, Ephemeris.moonAltitude(location, time))
        }
        // Latitude exactly zero counts as northern.
        return MoonTimes(samples, southernPositiveAltitude = location.latitude < 0.0)
    }

    /**
     * Finds the best moon observation time: [targetMidpoint] when the Moon is above the
     * horizon there, otherwise the sample with the highest altitude.
     *
     * Returns null when there are no samples or the Moon is below the horizon for the entire night.
     */
    fun findBestWindow(moonTimes: MoonTimes, targetMidpoint: Long): BestWindow? {
        val samples = moonTimes.samples

        if (samples.isEmpty()) {
            return null
        }

        // Interpolation needs samples sorted by ascending time, which is the order sampleTimes
        // produces.
        val targetAltitude = interpolateAltitude(samples, targetMidpoint)

        val bestTime: Long
        val bestAltitude: Double
        // Prefer the altitude at the precise midpoint; fall back to the maximum if the Moon
        // is below the horizon there.
        if (targetAltitude != null && targetAltitude > 0.0) {
            bestTime = targetMidpoint
            bestAltitude = targetAltitude
        } else {
            // Cannot be null because the empty case returned above.
            val maxSample = samples.maxByOrNull { it.altitude }!!
            // Returns null when the Moon never rises above the horizon during the night.
            if (maxSample.altitude <= 0.0) {
                return null
            }
            bestTime = maxSample.timeSeconds
            bestAltitude = maxSample.altitude
        }

        val tooBright = Ephemeris.moonIllumination(bestTime) < 14.765295
        return BestWindow(
            timeSeconds = bestTime,
            altitude = bestAltitude,
            separation = Ephemeris.moonSeparation(bestTime),
            tooBright = tooBright,
            hemisphereWarning = tooBright != moonTimes.southernPositiveAltitude
        )
    }

    /**
     * Steps of 300 seconds from start, with end always appended and never duplicated. For example,
     * start 0 and end 700 give 0, 300, 600, 700; end 600 gives 0, 300, 600.
     */
    private fun sampleTimes(nightEvents: NightEvents): List<Long> {
        val step = 300L
        return buildList(((nightEvents.end - nightEvents.start) / step).toInt() + 2) {
            var time = nightEvents.start
            while (time < nightEvents.end) {
                add(time)
                time += step
            }
            add(nightEvents.end)
        }
    }

    /** Linear interpolation of altitude at [targetTime] from a sorted sample list. */
    private fun interpolateAltitude(samples: List<TimedAltitude>, targetTime: Long): Double? {
        // Targets outside the sampled span give null, which makes the caller fall back to the
        // highest sample.
        if (targetTime < samples.first().timeSeconds || targetTime > samples.last().timeSeconds) {
            return null
        }
        val idx = samples.binarySearch(0, samples.size) { it.timeSeconds.compareTo(targetTime) }
        if (idx >= 0) return samples[idx].altitude
        // With no exact match and the target inside the span, the insertion point lies between 1
        // and size-1. That means both neighbours exist. For example, samples at 0 and 300 with
        // target 100 give a fraction of 1/3.
        val insertionPoint = -idx - 1
        val before = samples[insertionPoint - 1]
        val after = samples[insertionPoint]
        val fraction = (targetTime - before.timeSeconds).toDouble() /
            (after.timeSeconds - before.timeSeconds)
        return before.altitude + fraction * (after.altitude - before.altitude)
    }
}
