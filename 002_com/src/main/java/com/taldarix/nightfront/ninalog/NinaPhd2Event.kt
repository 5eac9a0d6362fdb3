package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/**
 * The event name is kept as given. isStarLost compares it exactly and case-sensitively.
 */
data class NinaPhd2Event(
    override val sequence: Long,
    override val timestamp: LocalDateTime,
    val event: String,
) : NinaLogEvent {
    /** Whether this event reports a lost guide star. */
    val isStarLost: Boolean get() = event == "StarLost"

    override fun toString(): String =
        "NinaPhd2Event(seq=$sequence, at=$timestamp, event=$event)"
}
