package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.model.FilterType

/**
 * One line of a per-filter exposure plan. Planned and accepted totals are
 * held in integration seconds; frame counts are derived from the current
 * exposure length. [perCycle] and [readoutMode] are null when not given.
 */
class ExposurePlan(
    filter: FilterType = FilterType.DEFAULT,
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
    perCycle: Int? = null,
) {
    /**
     * Changing the filter does not touch the stored seconds or frame counts.
     */
    var filter by mutableStateOf(filter)
    var exposureSeconds by mutableStateOf(exposureSeconds)
    var gain by mutableStateOf(gain)
    var offset by mutableStateOf(offset)
    var moonProfileName by mutableStateOf(moonProfileName)
    var ditherFrequency by mutableStateOf(ditherFrequency)
    var readoutMode by mutableStateOf<Int?>(readoutMode)
    var perCycle by mutableStateOf<Int?>(perCycle)

    // Planned/accepted integration seconds; edited in seconds, shown as
    // frame counts. The total is an independent total — editing the
    // exposure length does NOT rescale it. Explicit seconds take precedence
    // over a frame count.
    var plannedSeconds by mutableStateOf(
        plannedSeconds?.coerceAtLeast(0)
            ?: (planned.coerceAtLeast(0).toLong() * exposureSeconds.coerceAtLeast(1))
                .coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    )
    /**
     * Derived like plannedSeconds: 10 accepted frames at 300 s give 3000 s. The product is taken
     * in Long and clamped to Int.MAX_VALUE, so huge counts saturate instead of wrapping.
     */
    var acceptedSeconds by mutableStateOf(
        acceptedSeconds?.coerceAtLeast(0)
            ?: (accepted.coerceAtLeast(0).toLong() * exposureSeconds.coerceAtLeast(1))
                .coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    )

    /** Whole frames that fit the planned total at the current exposure
     *  length. */
    val plannedFrames: Int
        get() = plannedSeconds / exposureSeconds.coerceAtLeast(1)
    /**
     * Integer division drops partial frames: 1000 s at 300 s is 3 frames. An exposure below 1 s
     * counts as 1 s, so this never divides by zero.
     */
    val acceptedFrames: Int
        get() = acceptedSeconds / exposureSeconds.coerceAtLeast(1)
    /**
     * Never negative. Accepting more than planned yields 0, not a deficit.
     */
    val remainingSeconds: Int
        get() = (plannedSeconds - acceptedSeconds).coerceAtLeast(0)
    val remainingFrames: Int
        get() = remainingSeconds / exposureSeconds.coerceAtLeast(1)

    /**
     * Frames are converted at the current exposure and stored as seconds. For example, 36 frames
     * at 300 s store 10800 s, and a later switch to 600 s shows 18 frames.
     */
    fun setPlannedFrames(frames: Int) { plannedSeconds = toSeconds(frames) }
    fun setAcceptedFrames(frames: Int) { acceptedSeconds = toSeconds(frames) }

    /** Frames → integration seconds at the current exposure, Long-safe
     *  and saturating. */
    private fun toSeconds(frames: Int): Int =
        (frames.coerceAtLeast(0) * exposureSeconds.coerceAtLeast(1).toLong())
            .coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
}
