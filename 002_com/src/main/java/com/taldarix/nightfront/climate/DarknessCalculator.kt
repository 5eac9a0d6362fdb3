package com.taldarix.nightfront.climate

import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate

/**
 * Scales nightly darkness by cloud cover to get effective observing darkness.
 * - Clear sky fraction: how much of tonight is both dark and cloud-free
 * - Cloud-scaled darkness: effective imaging time = darkness * clear sky fraction
 */
object DarknessCalculator {

    fun getNightSeconds(
        date: LocalDate,
        location: Location,
        twilight: TwilightType
    ): Long {
        val span = TwilightCalculator.nightSpan(date, location, twilight)
        // A span whose end precedes its start counts as zero seconds rather than a negative
        // length.
        return (span.last - span.first).coerceAtLeast(0L)
    }

    fun getMonthScaledNight(
        date: LocalDate,
        location: Location,
        twilight: TwilightType,
        climateProfile: SiteClimateProfile
    ): Double {
        val night = getNightSeconds(date, location, twilight)
        // monthValue runs 1..12, while profile months are indexed 0..11.
        val monthIndex = date.monthValue - 1
        val mult = climateProfile.getClearFractionForMonth(monthIndex)
        return night * mult
    }

    fun getCloudScaledNight(
        date: LocalDate,
        location: Location,
        twilight: TwilightType,
        climateProfile: SiteClimateProfile,
        cloudCoverFraction: Double
    ): Double {
        val monthScaled = getMonthScaledNight(date, location, twilight, climateProfile)
        val clear = cloudCoverFraction.coerceIn(0.0, 1.0)
        return monthScaled * clear
    }

    /** Returns 0.0 if denominator is non-positive to avoid divide-by-zero. */
    fun safeRatio(numerator: Double, denominator: Long): Double =
        if (denominator > 0) numerator / denominator.toDouble() else 0.0

    fun getClearSkyFraction(
        date: LocalDate,
        location: Location,
        twilight: TwilightType,
        climateProfile: SiteClimateProfile,
        cloudCoverFraction: Double
    ): Double {
        val scaled = getCloudScaledNight(date, location, twilight, climateProfile, cloudCoverFraction)
        // With a positive night this reduces to the month fraction times the clamped value. For
        // example, 28800 s × 0.6 × 0.5 = 8640 s, giving a ratio of 0.3. A zero-length night yields
        // 0.0.
        return safeRatio(scaled, getNightSeconds(date, location, twilight))
    }
}
