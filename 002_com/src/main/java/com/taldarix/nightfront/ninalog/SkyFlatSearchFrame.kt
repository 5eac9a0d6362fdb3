/*
 * Marks a sky flat search frame with only sequence and timestamp, as a plain class given
 * hand-written value equality over both fields.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

class SkyFlatSearchFrame(
    override val sequence: Long,
    override val timestamp: LocalDateTime,
) : NinaLogEvent {

    override fun toString(): String {
        return "NinaSkyFlatSearchFrame" +
            "(seq=$sequence," +
            " at=$timestamp)"
    }

    /**
     * Folds the two fields with multiplier 31, consistent with equals.
     */
    override fun hashCode(): Int = sequence.hashCode() * 31 + timestamp.hashCode()

    override fun equals(other: Any?): Boolean {
        return other is SkyFlatSearchFrame &&
            sequence == other.sequence &&
            timestamp == other.timestamp
    }
}
