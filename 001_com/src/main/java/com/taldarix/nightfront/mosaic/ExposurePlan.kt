/*
 * Holds the exposure-panel settings as Compose snapshot state, so any UI that reads them
 * recomposes when they change. Frame totals are stored only as seconds. Counts are read and
 * written through the current exposure, so changing the exposure keeps the time totals and
 * rescales the counts.
 */
package com.taldarix.nightfront.mosaic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.model.FilterType

/**
 * Mutable holder for the exposure-panel fields. [exposure] is in seconds;
 * planned and accepted totals are stored in seconds, and their counts are
 * derived from them using the current [exposure].
 */
internal class ExposurePlan(
    filter: FilterType = FilterType.lFilter,
    planned: Int = 36,
    accepted: Int = 0,
    exposureSeconds: Int = 300,
    gain: Int = 0,
    offset: Int = 10,
    moonProfileName: String? = null,
    ditherFrequency: Int = 1,
    plannedSeconds: Int? = null,
    acceptedSeconds: Int? = null,
    readoutMode: Int? = null,
) {
    var filter: FilterType by mutableStateOf(filter)
    var exposure by mutableStateOf(exposureSeconds)
    var gain by mutableStateOf(gain)
    var offset by mutableStateOf(offset)
    var moonProfileName by mutableStateOf(moonProfileName)
    var ditherFrequency by mutableStateOf(ditherFrequency)
    var readoutMode by mutableStateOf(readoutMode)
    /**
     * Explicit seconds win and are floored at 0. Otherwise the count is converted, e.g. the
     * default 36 frames at 300 s gives 10800. This relies on exposure being initialized above.
     */
    var plannedSeconds by mutableStateOf(plannedSeconds?.coerceAtLeast(0) ?: planned.toSeconds())
    var acceptedSeconds by mutableStateOf(acceptedSeconds?.coerceAtLeast(0) ?: accepted.toSeconds())

    /**
     * Integer division truncates, so 1000 s at a 300 s exposure reads as 3. An exposure below 1 is
     * treated as 1, which avoids dividing by zero.
     */
    var plannedCount: Int
        get() = plannedSeconds / exposure.coerceAtLeast(1)
        set(value) {
            plannedSeconds = value.toSeconds()
        }

    var acceptedCount: Int
        get() = acceptedSeconds / exposure.coerceAtLeast(1)
        set(value) {
            acceptedSeconds = value.toSeconds()
        }

    /**
     * Clamped at zero, even when more time has been accepted than planned.
     */
    val remainingSeconds: Int
        get() = (plannedSeconds - acceptedSeconds).coerceAtLeast(0)

    val remainingCount: Int
        get() = remainingSeconds / exposure.coerceAtLeast(1)

    /**
     * Negative counts become 0, and the product is computed as a Long so large values clamp to
     * Int.MAX_VALUE instead of overflowing.
     */
    private fun Int.toSeconds(): Int = (coerceAtLeast(0).toLong() * exposure.coerceAtLeast(1))
        .coerceIn(0L, Int.MAX_VALUE.toLong())
        .toInt()
}
