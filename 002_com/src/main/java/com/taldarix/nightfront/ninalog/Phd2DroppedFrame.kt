package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/**
 * One dropped guide frame with its [reason]; [starMass]/[snr] are null when not reported.
 */
data class Phd2DroppedFrame(
    /** PHD2's frame number. */
    val number: Int,
    val at: LocalDateTime,
    val timeSec: Double,
    val code: Int?,
    val reason: String,
    val starMass: Double?,
    val snr: Double?,
    val settling: Boolean,
)
