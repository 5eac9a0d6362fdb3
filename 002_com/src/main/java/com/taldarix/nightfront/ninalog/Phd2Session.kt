package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * One PHD2 guiding session parsed from a guide log.
 *
 * [end] is null when the log records no end for the session. In that case the parsed
 * [frames], [dropped], [dithers] and [starLosses] only reach as far as the last line read.
 */
data class Phd2Session(
    val file: String,
    val begin: LocalDateTime,
    val end: LocalDateTime?,
    /** Equipment profile name. */
    val profile: String?,
    /** Pixel scale, arcsec/px. */
    val pixelScaleArcsecPerPx: Double?,
    val binning: Int?,
    val focalLengthMm: Double?,
    /** The exposure as written in the log. */
    val exposure: String?,
    val mount: String?,
    val raHours: Double?,
    val decDeg: Double?,
    /** Altitude at the begin time, deg. */
    val altDegAtBegin: Double?,
    /** Reported side of pier, as written in the log. */
    val pierSide: String?,
    val frames: List<Phd2Frame>,
    val dropped: List<Phd2DroppedFrame>,
    val starLosses: List<Phd2StarLoss>,
    /** Dithers executed during the session. */
    val dithers: List<Phd2Dither>,
    /** Settle episodes ([Phd2Settle]) during the session. */
    val settles: List<Phd2Settle>,
) {
    /** The observing night this session belongs to, derived from [begin]. */
    val date: LocalDate get() = NightDate.observingNight(begin)

    /** The latest of [end], the last frame and the last dropped frame; [begin] when none is known. */
    val lastTime: LocalDateTime
        get() = sequenceOf(end, frames.lastOrNull()?.at, dropped.lastOrNull()?.at)
            .filterNotNull()
            .maxOrNull() ?: begin
}
