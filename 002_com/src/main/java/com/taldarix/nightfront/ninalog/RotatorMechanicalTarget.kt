/*
 * Holds one rotator event with a single mechanical angle alongside the sequence and timestamp
 * required by NinaLogEvent, and defines its own string form and value equality.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

class RotatorMechanicalTarget(
    override val sequence: Long,
    override val timestamp: LocalDateTime,
    val mechanicalDegrees: Double,
) : NinaLogEvent {

    override fun toString(): String {
        return "NinaRotatorMechanicalTarget" +
            "(seq=$sequence," +
            " at=$timestamp," +
            " mechanicalDeg=$mechanicalDegrees)"
    }

    override fun hashCode(): Int =
        (sequence.hashCode() * 31 + timestamp.hashCode()) * 31 + mechanicalDegrees.hashCode()

    /**
     * Compares the angle with compareTo, so NaN equals NaN and 0.0 differs from -0.0, which
     * matches Double.hashCode.
     */
    override fun equals(other: Any?): Boolean {
        return other is RotatorMechanicalTarget &&
            sequence == other.sequence &&
            timestamp == other.timestamp &&
            mechanicalDegrees.compareTo(other.mechanicalDegrees) == 0
    }
}
