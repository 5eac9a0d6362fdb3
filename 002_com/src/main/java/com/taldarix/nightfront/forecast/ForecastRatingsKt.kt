/*
 * Converts weather readings between a 0–5 scale, a 1–8 rating and a percentage, and maps ratings
 * to text labels. It also turns an AstroSpheric hourly response into ForecastSlot values. The
 * parser rates seeing with fiveScaleToRating and transparency with inverseRangeToRating.
 */
package com.taldarix.nightfront.forecast

import java.time.Instant
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json

// ---------------------------------------------------------------
// Rating helpers
// ---------------------------------------------------------------

public fun fiveScaleToRating(value: Double?): Int {
    // A null reading is treated as the midpoint 2.5: 1 + 3.5 = 4.5, which rounds to 5.
    val v = (value ?: 2.5).coerceIn(0.0, 5.0)
    return (1.0 + v * 7.0 / 5.0).roundToInt().coerceIn(1, 8)
}

public fun inverseRangeToRating(value: Double?): Int {
    // Higher values give lower ratings: 0 maps to 8, 27 maps to 1, and null (13.5) gives 4.5,
    // which rounds to 5.
    val v = (value ?: 13.5).coerceIn(0.0, 27.0)
    return (8.0 - v * 7.0 / 27.0).roundToInt().coerceIn(1, 8)
}

public fun ratingToFiveScale(value: Int): Int {
    // Maps the 1–8 rating back onto 0–5: 8 gives 5, 1 gives 0, and 4 gives 2.14, which rounds to
    // 2.
    return ((value - 1) * 5.0 / 7.0).roundToInt().coerceIn(0, 5)
}

public fun scoreToRating(score: Int): Int = fiveScaleToRating(score.toDouble())

/**
 * Out-of-range input is clamped first, so 7 gets the label for 5, "Excellent".
 */
public fun labelForRating(rating: Int): String = ratingLabels[rating.coerceIn(0, 5)] ?: "Unknown"

public fun ratingLabel(value: Int): String = labelForRating(ratingToFiveScale(value))

public fun ratingDescription(value: Int): String = when (value) {
    1 -> "Poor or worse"
    2 -> "Poor"
    3, 4 -> "Below Average"
    5 -> "Average"
    6 -> "Above Average"
    else -> "Excellent"
}

public fun ratingToPercent(value: Int): Int {
    // 1 gives 0%, 8 gives 100%, and 5 gives 57%.
    return ((value - 1) / 7.0 * 100).roundToInt().coerceIn(0, 100)
}

public fun percentToRating(percent: Int): Int {
    // 57% gives 1 + 3.99 = 4.99, which rounds to 5, matching ratingToPercent(5).
    return (1 + 7 * (percent.coerceIn(0, 100) / 100.0)).roundToInt().coerceIn(1, 8)
}

internal val json: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

private val ratingLabels: Map<Int, String> = mapOf(
    0 to "Cloudy", 1 to "Poor", 2 to "Below Average",
    3 to "Average", 4 to "Above Average", 5 to "Excellent",
)

// ---------------------------------------------------------------
// Parser: AstroSpheric hourly forecast -> [ForecastSlot]
// ---------------------------------------------------------------

/** Hours without a parseable UTC time are skipped. */
internal fun toForecastSlots(resp: AstrosphericResponse): List<ForecastSlot> {
    val hourly = resp.hourlyForecast ?: return emptyList()
    val out = mutableListOf<ForecastSlot>()

    for (h in hourly) {
        val timeStr = h.utcForecastHour ?: continue
        // An unparseable ISO instant drops only that hour, not the whole response.
        val epochSec = runCatching { Instant.parse(timeStr).epochSecond }.getOrNull() ?: continue

        // Missing cloud or wind values default to 0, and toInt drops fractions.
        val cloudPct = h.cloud?.actualValue?.toInt() ?: 0

        val darkClarity = inverseRangeToRating(h.transparency?.actualValue)

        val seeing = h.seeing
        val seeingValue = fiveScaleToRating(seeing?.actualValue)
        // Flags that seeing is a defaulted rating, because fiveScaleToRating turns null into 5.
        val seeingMissing = seeing?.actualValue == null

        val windKmh = h.wind?.actualValue?.toInt() ?: 0

        out += ForecastSlot(
            epochSec = epochSec,
            cloudCoverPct = cloudPct,
            transparency = darkClarity,
            seeing = seeingValue,
            windSpeedKmh = windKmh,
            seeingAbsent = seeingMissing,
        )
    }
    return out
}
