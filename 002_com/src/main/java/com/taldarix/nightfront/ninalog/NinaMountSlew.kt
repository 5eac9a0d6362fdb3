/*
 * Models a mount slew as a NinaLogEvent carrying only its sequence number and timestamp.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/**
 * A mount slew event.
 */
data class NinaMountSlew(
    override val sequence: Long,
    override val timestamp: LocalDateTime,
) : NinaLogEvent {
    override fun toString(): String =
        "NinaMountSlew(seq=$sequence, at=$timestamp)"
}
