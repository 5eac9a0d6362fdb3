package com.taldarix.nightfront.climate

import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.Json

/**
 * Reduction of hourly CLOUD_AMT data to per-month cloud sums.
 *
 * A night is bucketed by the month of the date it is computed for. Its hourly cloud values are
 * summed and counted by the POWER API's timestamp keys (UTC).
 */
object CloudCoverAggregator {

    /** Tolerant decoder used for the POWER API responses. */
    val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    /**
     * Accumulate one year of [map] (CLOUD_AMT percent keyed "yyyyMMddHH" UTC) into [sums]/[counts].
     * For each night in [year], every hour-timestamp of the form (H):00:00Z across its span present
     * in the map contributes that value to the month the night started in.
     */
    fun accumulateYear(
        year: Int,
        location: Location,
        map: Map<String, Double>,
        sums: DoubleArray,
        counts: IntArray
    ) {
        var day = LocalDate.of(year, 1, 1)
        val end = LocalDate.of(year, 12, 31)
        while (!day.isAfter(end)) {
            val night = TwilightCalculator.nightSpan(day, location, TwilightType.ASTRONOMICAL)
            // Start at the first HH:00:00Z timestamp at or after dusk and walk hourly up to dawn.
            var hour = (night.first / 3600) * 3600
            // Dusk at 37200 s floors to 36000, which is before dusk, so the walk starts at 39600.
            // A dusk that falls exactly on the hour is kept.
            if (hour < night.first) {
                hour += 3600 // next hour boundary after dusk
            }
            // The night is bucketed by the date it is computed for, even for hours after midnight
            // that fall in the next month.
            val month = day.monthValue - 1
            // The bound is inclusive, so a dawn falling exactly on the hour is counted.
            while (hour <= night.last) {
                // Hours absent from the map are skipped, not counted as zero cloud.
                map[formatHourKey(hour)]?.let {
                    sums[month] += it
                    counts[month]++
                }
                hour += 3600
            }
            day = day.plusDays(1)
        }
    }

    /** Format an epoch second as the POWER hour key "yyyyMMddHH" in UTC. */
    fun formatHourKey(epochSecond: Long): String {
        val d = Instant.ofEpochSecond(epochSecond).atZone(ZoneOffset.UTC)
        // Zero padding keeps every key at 10 digits for years 0..9999, matching the API's key
        // form.
        return "%04d%02d%02d%02d".format(d.year, d.monthValue, d.dayOfMonth, d.hour)
    }
}
