/*
 * Serves nightly darkness spans for one location and twilight type as date-times at a fixed
 * offset.
 */
package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.astro.DateRangeHelper
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Projects [DateRangeHelper]'s nightly window onto [LocalDateTime] using the supplied fixed
 * [zoneOffset]; null when the window is empty.
 */
class TimeWindowSource(private val location: Location, private val nightWindow: TwilightType, private val zoneOffset: ZoneOffset) : TimeWindowProvider {
    override fun nightRange(date: LocalDate): NightDarkness? {
        val range = DateRangeHelper.NightWindows.nightRange(date, location, nightWindow)
        // Equal or reversed bounds count as empty: first 1000, last 1000 returns null.
        if (range.last <= range.first) return null
        // Bounds are taken as epoch seconds at the fixed offset, with no daylight-saving
        // adjustment.
        return NightDarkness(
            start = LocalDateTime.ofEpochSecond(range.first, 0, zoneOffset),
            end = LocalDateTime.ofEpochSecond(range.last, 0, zoneOffset),
        )
    }
}
