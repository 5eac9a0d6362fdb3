package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * One dither's settle: when it ended, how long PHD2 took to settle, whether it succeeded,
 * and the source [file].
 */
data class Phd2DitherSettle(
    val at: LocalDateTime,
    val settleSec: Double,
    val success: Boolean,
    val file: String,
) {
    /** The observing night this settle fell in; derived on demand. */
    val observingNight: LocalDate get() = NightDate.observingNight(at)
}
