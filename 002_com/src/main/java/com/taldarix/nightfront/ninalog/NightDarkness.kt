package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime

/**
 * A night's dark window. [darknessSeconds] is the elapsed time between the dusk and dawn
 * instants when both are known, otherwise between the local dusk and dawn.
 */
data class NightDarkness(val dusk: LocalDateTime, val dawn: LocalDateTime, val duskUtc: Instant?, val dawnUtc: Instant?) {
    val darknessSeconds: Double
        get() = if (duskUtc != null && dawnUtc != null)
            /**
             * Instants give the true elapsed time across an offset change. For example, dusk 21:00
             * +01:00 to dawn 06:00 +02:00 is 8 hours, not 9.
             */
            Duration.between(duskUtc, dawnUtc).toNanos() / 1e9
        else
            secondsBetween(dusk, dawn)
}
