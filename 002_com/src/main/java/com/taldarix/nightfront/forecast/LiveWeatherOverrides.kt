package com.taldarix.nightfront.forecast

import kotlin.math.abs

/**
 * Maps a value to a 1–5 score using fixed thresholds: the lower the value, the higher the score.
 */
fun cloudScore(cloudCoverPct: Double): Int =
    when {
        // Example scores: 0.5 gives 4, 3.9 gives 2. A value of 4.0 or more gives 1, and so does
        // NaN, since every comparison with NaN is false.
        cloudCoverPct < 0.4 -> 5
        cloudCoverPct < 1.0 -> 4
        cloudCoverPct < 2.0 -> 3
        cloudCoverPct < 4.0 -> 2
        else -> 1
    }

/**
 * The cloud cover an override substitutes into the forecast. Applies only while
 * [overrideApplies] holds; outside that window (or when the override carries no cloud cover)
 * the result is null.
 */
fun overrideCloudCover(override: LiveWeatherOverride, nowEpochSec: Long): Int? {
    val cover = override.cloudCoverPct
    // Both conditions are needed. The window is inclusive and spans two hours on either side of
    // asOfEpochSec.
    return if (cover != null && overrideApplies(override, nowEpochSec)) cover else null
}

/**
 * The transparency override: the override's seeing value scored by [cloudScore] and converted by
 * [scoreToRating], or null when it carries no seeing value or [overrideApplies] does not hold.
 */
fun overrideTransparency(override: LiveWeatherOverride, nowEpochSec: Long): Int? {
    val fwhm = override.seeingFwhmArcsec
    return if (fwhm != null && overrideApplies(override, nowEpochSec)) scoreToRating(cloudScore(fwhm)) else null
}

/** True when [nowEpochSec] is within two hours of the override's time. */
private fun overrideApplies(override: LiveWeatherOverride, nowEpochSec: Long): Boolean =
    abs(nowEpochSec - override.asOfEpochSec) <= 7200L
