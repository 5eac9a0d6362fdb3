package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate

/**
 * Finds the first night, within [maxNights] of [anchor], in which the target
 * is visible above its floor, and the highest sampled moment of that night.
 *
 * Two scans, in order:
 *
 *  1. The standard floor ([standardFloorDeg]) with the horizon [profile].
 *
 *  2. If no night clears that and [allowFallback] is set, a scan with floor 0
 *     and no horizon profile.
 *
 * Both scans skip nights rejected by [nightAccepted], nights whose span can't
 * be computed and nights shorter than 10 minutes. Night-to-night RA drift is
 * ignored.
 */
fun findFramingMoment(
    raDeg: Double,
    decDeg: Double,
    location: Location,
    mode: TwilightType,
    standardFloorDeg: Double,
    anchor: LocalDate,
    profile: HorizonProfile? = null,
    maxNights: Int = 365,
    stepSec: Long = 180L,
    allowFallback: Boolean = true,
    nightAccepted: (LocalDate) -> Boolean = { true },
): FramingMoment? {
    // A night that clears the standard floor always wins; the fallback scan runs only when none
    // does.
    firstClearingMoment(raDeg, decDeg, location, mode, standardFloorDeg, anchor,
        profile, maxNights, stepSec, usedFallbackFloor = false, nightAccepted)
        ?.let { return it }
    if (!allowFallback) return null
    // This relaxes both the floor and the horizon profile, and the result is flagged so callers
    // can tell.
    return firstClearingMoment(raDeg, decDeg, location, mode, standardFloorDeg = 0.0, anchor,
        profile = null, maxNights, stepSec, usedFallbackFloor = true, nightAccepted)
}

private fun firstClearingMoment(
    raDeg: Double,
    decDeg: Double,
    location: Location,
    mode: TwilightType,
    standardFloorDeg: Double,
    anchor: LocalDate,
    profile: HorizonProfile?,
    maxNights: Int,
    stepSec: Long,
    usedFallbackFloor: Boolean,
    nightAccepted: (LocalDate) -> Boolean,
): FramingMoment? {
    for (nightsAhead in 0 until maxNights) {
        val date = anchor.plusDays(nightsAhead.toLong())
        // Rejected nights still count toward maxNights.
        if (!nightAccepted(date)) continue
        val night = runCatching {
            TwilightCalculator.nightSpan(date, location, mode)
        }.getOrNull() ?: continue
        // 600 s is the 10-minute minimum night length.
        if (night.last - night.first < 600L) continue  // nights under 10 min are skipped
        val runs = TwilightCalculator.visibleRanges(
            raDeg, decDeg, location, night, standardFloorDeg, stepSec, profile,
        )
        if (runs.isEmpty()) continue

        var bestEpoch = -1L
        var bestAltitude = Double.NEGATIVE_INFINITY
        for (run in runs) {
            // Sample the run every [stepSec]: up to its last second when it ends
            // with the night, otherwise up to one step before its end. The last
            // sampled point is then scored explicitly.
            val denseInterval = if (run.last >= night.last) run.last else run.last - stepSec
            // A run shorter than one step away from the night's end is skipped. For example, run
            // 1000..1100 with step 180 gives 920, which is below 1000.
            if (denseInterval < run.first) continue  // no two samples in this run
            var epoch = run.first
            while (epoch <= denseInterval) {
                val altitude = HorizonCalculator.altitudeOf(
                    raDeg, decDeg, location, epoch,
                )
                if (altitude > bestAltitude) { bestAltitude = altitude; bestEpoch = epoch }
                epoch += stepSec
            }
            // Endpoint always scored, whether or not the dense loop reached it.
            val endpointAltitude = HorizonCalculator.altitudeOf(
                raDeg, decDeg, location, denseInterval,
            )
            // The endpoint replaces the best only when strictly higher, so ties keep the earlier
            // sample.
            if (endpointAltitude > bestAltitude) {
                bestAltitude = endpointAltitude; bestEpoch = denseInterval
            }
        }
        // Still -1 only when every run was skipped, so this night yields no moment.
        if (bestEpoch < 0) continue

        return FramingMoment(bestEpoch, date, bestAltitude, nightsAhead, usedFallbackFloor)
    }
    return null
}
