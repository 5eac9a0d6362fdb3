package com.taldarix.nightfront.climate

import com.taldarix.nightfront.astro.NightWindows
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate

/** Pure astronomical calculation of observing-night length and
 *  climatologically-adjusted "expected clear seconds".  No network,
 *  no state — every value derived from astro math + the site profile.
 *
 *  [nightSeconds] uses `NightWindows.nightWindow`: the time between
 *  evening and morning twilight on this date at this location. */
object NightHoursCalculator {
    /** Duration of the observing night (evening twi → morning twi)
     *  in seconds, never negative. */
    fun nightSeconds(
        date: LocalDate,
        location: Location,
        twilight: TwilightType,
    ): Long {
        val range = NightWindows.nightWindow(date, location, twilight)
        // An empty or inverted window gives 0 instead of a negative length, so
        // expectedClearSeconds and ratio never see a negative night.
        return maxOf(range.last - range.first, 0L)
    }

    /** Expected clear seconds on [date] given the site's historical
     *  clear-sky fraction for that month.  Returns night duration ×
     *  monthly clear fraction (after any user override).  No tonight's
     *  cloud adjustment applied here — this is the pure climatology
     *  number. */
    fun expectedClearSeconds(
        date: LocalDate,
        location: Location,
        twilight: TwilightType,
        profile: SiteClimateProfile,
    ): Double {
        val nightSec = nightSeconds(date, location, twilight)
        // monthValue runs 1–12 while the profile lists are 0-based, so March (3) reads index 2.
        val monthIdx = date.monthValue - 1
        // Example: a 28,800 s night with a 0.6 clear fraction gives 17,280.0 s; a zero-length
        // night always gives 0.0.
        return nightSec * profile.clearFractionForMonth(monthIdx)
    }

    /** Expected clear seconds adjusted for tonight's specific cloud
     *  forecast.  If [cloudCoverFraction] is 0.3, this returns
     *  30% of the normal expected clear time for that month. */
    fun cloudAdjustedClearSeconds(
        date: LocalDate,
        location: Location,
        twilight: TwilightType,
        profile: SiteClimateProfile,
        cloudCoverFraction: Double,
    ): Double =
        expectedClearSeconds(date, location, twilight, profile) * cloudCoverFraction.coerceIn(0.0, 1.0)

    /** [clearSeconds] divided by [nightSeconds], or 0.0 when the night has no length. */
    fun ratio(clearSeconds: Double, nightSeconds: Long): Double =
        if (nightSeconds > 0L) clearSeconds / nightSeconds else 0.0

    /** Fraction of total night time that is expected to be clear,
     *  given a profile and tonight's cloud forecast.
     *  Useful for showing "X% of tonight expected clear". */
    fun clearFractionOfNight(
        date: LocalDate,
        location: Location,
        twilight: TwilightType,
        profile: SiteClimateProfile,
        cloudCoverFraction: Double,
    ): Double =
        ratio(
            cloudAdjustedClearSeconds(date, location, twilight, profile, cloudCoverFraction),
            nightSeconds(date, location, twilight),
        )
}
