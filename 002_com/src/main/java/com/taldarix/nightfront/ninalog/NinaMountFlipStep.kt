/*
 * Models one mount-flip log step as a NinaLogEvent carrying its sequence number, timestamp and
 * message text.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

data class NinaMountFlipStep(
    override val sequence: Long,
    override val timestamp: LocalDateTime,
    val message: String,
) : NinaLogEvent {
    override fun toString(): String =
        "NinaMountFlipStep(seq=$sequence, at=$timestamp, message=$message)"
}
