package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/**
 * A dither's position in time, bounded by [after] and, when known, [before].
 */
data class Phd2Bracket(
    val after: LocalDateTime,
    val before: LocalDateTime?,
)
