/*
 * Holds a safety interrupt with a private message string, shown outside only through toString, and
 * gives value equality over sequence, timestamp and message.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

class SafetyInterrupt(
    override val sequence: Long,
    override val timestamp: LocalDateTime,
    private val message: String,
) : NinaLogEvent {

    override fun toString(): String {
        return "NinaSafetyInterrupt" +
            "(seq=$sequence," +
            " at=$timestamp," +
            " message=$message)"
    }

    /**
     * Same multiplier-31 fold as the other events, so equal objects hash alike.
     */
    override fun hashCode(): Int = (sequence.hashCode() * 31 + timestamp.hashCode()) * 31 + message.hashCode()

    override fun equals(other: Any?): Boolean {
        return other is SafetyInterrupt &&
            sequence == other.sequence &&
            timestamp == other.timestamp &&
            message == other.message
    }
}
