package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate

/** The night-window calculations under the names the planners call them by; [TwilightCalculator]
 *  does the work. */
object NightWindows {
    /** Whether the sky is astronomically dark at [epochSecond]. */
    fun isDark(location: Location, epochSecond: Long): Boolean = TwilightCalculator.isDark(location, epochSecond)

    /** The date of the night that [epochSecond] belongs to (before local noon: the previous evening's). */
    fun nightDate(epochSecond: Long, location: Location): LocalDate = TwilightCalculator.localDateOf(epochSecond, location)

    fun dateFor(epochSecond: Long, location: Location): LocalDate = nightDate(epochSecond, location)

    /** The dark window of [date]'s night, from dusk to dawn at the [twilight] depth. */
    fun nightRange(date: LocalDate, location: Location, twilight: TwilightType): LongRange =
        TwilightCalculator.nightSpan(date, location, twilight)

    fun nightWindow(date: LocalDate, location: Location, twilight: TwilightType): LongRange = nightRange(date, location, twilight)

    fun computeNightBounds(date: LocalDate, location: Location, twilight: TwilightType): LongRange =
        nightRange(date, location, twilight)

    /** The parts of [range] in which (ra, dec) stands above [minAltitude] and the horizon profile. */
    fun buildPlan(
        raDeg: Double, decDeg: Double, location: Location, range: LongRange,
        minAltitude: Double, stepSeconds: Long, profile: HorizonProfile?,
    ): List<LongRange> = TwilightCalculator.visibleRanges(raDeg, decDeg, location, range, minAltitude, stepSeconds, profile)
}

/** Date and night-range helpers; [NightWindows] holds them. */
object DateRangeHelper {
    val NightWindows: com.taldarix.nightfront.astro.NightWindows get() = com.taldarix.nightfront.astro.NightWindows
}
