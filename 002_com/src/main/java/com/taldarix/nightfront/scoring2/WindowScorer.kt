/*
 * Scores a schedule by how close each imaging subframe's airmass is to the best airmass its target
 * could reach from the site's latitude. Ratios are averaged with exposure seconds as weight. When
 * achievableRange is set, the average is rescaled into it; achievableRangeFor builds that range
 * from the ratings found across the bins.
 */
package com.taldarix.nightfront.scoring2

import com.taldarix.nightfront.astro.Airmass
import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.scheduler.BinInfo
import kotlin.math.abs

class WindowScorer(
    private val weight: Double = 0.2,
    private val achievableRange: ClosedFloatingPointRange<Double>? = null,
) {
    fun scoreFor(schedule: Schedule, session: ImagingSession): Double {
        val latitude = session.location.latitude
        val average = WeightedAverage()
        for (slot in schedule.slots) {
            if (!slot.isImaging) continue
            val block = slot.block!!
            val frameSec = block.filterPlan.exposureSeconds
            val subframes = slot.numSubframes.coerceAtLeast(1)
            for (index in 0 until subframes) {
                val sec = slot.startEpochSec + index.toLong() * frameSec
                val dec = session.schedule.decDegAt(slot.target, midpoint(sec, frameSec))
                val rating = ratingAt(slot, index, sec, frameSec, session)
                // Each sample is the ratio for the declination at the frame midpoint, with
                // subframe 0 using the slot's stored airmass.
                average.add(angularWeight(latitude, dec, rating), frameSec)
            }
        }

        if (average.isEmpty()) return 0.0

        val window = average.average()
        val range = achievableRange ?: return window.coerceIn(0.0, 1.0)
        // Example: a window of 0.8 in a range of 0.6..1.0 gives 0.5. Results outside the range
        // clamp to 0 or 1.
        val normalized = (window - range.start) / (range.endInclusive - range.start)
        return normalized.coerceIn(0.0, 1.0)
    }

    companion object {
        /**
         * The best altitude is 90 minus the latitude-declination gap, clamped to 4..90. Latitude
         * 40 and declination 20 give 70, so a target seen at 70° scores airmass(70)/airmass(70) =
         * 1.0.
         */
        fun angularWeight(latitude: Double, declination: Double, rating: Double): Double =
            Airmass.airmass((90.0 - abs(latitude - declination)).coerceIn(4.0, 90.0)) / rating

        fun achievableRangeFor(session: ImagingSession, bins: List<BinInfo>): ClosedFloatingPointRange<Double>? {
            val latitude = session.location.latitude
            var low = Double.POSITIVE_INFINITY
            var high = Double.NEGATIVE_INFINITY

            for (bin in bins) {
                for (block in bin.validBlocks) {
                    val target = block.target
                    val altitude = HorizonCalculator.altitudeOf(
                        raDegrees = bin.altitudeAt(target),
                        decDegrees = bin.azimuthAt(target),
                        location = session.location,
                        epochSecond = bin.epochSec,
                    )
                    // Blocks at or below the horizon are left out of the range.
                    if (altitude <= 0.0) continue
                    val rating = angularWeight(latitude, bin.azimuthAt(target), Airmass.airmass(altitude))
                    if (rating < low) low = rating
                    if (rating > high) high = rating
                }
            }

            // Returns null when the spread is at most 1e-9, or when no block was rated, since high
            // minus low is then negative infinity. This keeps scoreFor from dividing by a
            // near-zero width.
            return if (high - low > 1e-9) low..high else null
        }
    }
}
