package com.taldarix.nightfront.forecast

import com.taldarix.nightfront.model.Location
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Generates a synthetic forecast at fixed hourly intervals. No network I/O.
 *
 * Provides 120 hourly slots from UTC midnight of the date for per-night mode and 81 hourly
 * slots from the current hour otherwise.
 */
class SyntheticForecastSource(
    private val cloudCover: Int = 0,
    private val transparency: Int = 7,
    private val seeing: Int = 6,
    private val windSpeedKmh: Int = 5,
) : ForecastProvider {

    override suspend fun fetchSlotsOnDate(
        location: Location,
        date: LocalDate,
    ): List<ForecastSlot> {
        // Synthesize 120 hours of constant slots starting from UTC midnight of `date`.
        val zone = ZoneOffset.UTC
        // 120 slots cover five full UTC days from midnight, ending at 23:00 on the fifth day.
        val startEpoch = date.atStartOfDay(zone).toEpochSecond()
        return (0..119).map { i ->
            ForecastSlot(
                epochSec = startEpoch + i * 3_600L,
                cloudCoverPct = cloudCover,
                transparency = transparency,
                seeing = seeing,
                windSpeedKmh = windSpeedKmh,
            )
        }
    }

    override suspend fun fetchSlots(location: Location): List<ForecastSlot> {
        val nowEpoch = Instant.now().epochSecond
        // Round to the top of the current hour so slot boundaries are stable per-hour.
        val startEpoch = (nowEpoch / 3_600L) * 3_600L
        // Indices 0..80 span 80 hours past the start hour.
        return (0 until 81).map { i ->
            val hoursFromNow = i
            val timeEpoch = startEpoch + hoursFromNow * 3_600L
            // Night/day is derived from the slot index, not the wall-clock hour.
            val hourOfCycle = hoursFromNow % 24
            // 13 of every 24 indices count as night: 20–23 and 0–8.
            val isNight = (hourOfCycle in 20..23) || (hourOfCycle in 0..8)
            // Night slots get cloud 0–27 (multiples of 3) and day slots 40–79. For example, i = 25
            // is night with cloud 15, transparency 7 and seeing 6, while i = 10 is day with cloud
            // 70, transparency 4 and seeing 4.
            ForecastSlot(
                epochSec = timeEpoch,
                cloudCoverPct = if (isNight) (hoursFromNow * 3) % 30 else 40 + (hoursFromNow * 7) % 40,
                transparency = if (isNight) 6 + hoursFromNow % 3 else 3 + hoursFromNow % 3,
                seeing = if (isNight) 5 + hoursFromNow % 4 else 3 + hoursFromNow % 3,
                windSpeedKmh = windSpeedKmh,
            )
        }
    }
}
