/*
 * Records a rotator target change as a requested and an adjusted angle, both private and visible
 * outside only in toString output; hashCode and equals use all four fields.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

class RotatorTargetAdjusted(
    override val sequence: Long,
    override val timestamp: LocalDateTime,
    private val requestedDeg: Double,
    private val adjustedDeg: Double,
) : NinaLogEvent {

    override fun toString(): String {
        return "NinaRotatorTargetAdjusted" +
            "(seq=$sequence," +
            " at=$timestamp," +
            " requestedDeg=$requestedDeg," +
            " adjustedDeg=$adjustedDeg)"
    }

    override fun hashCode(): Int =
        ((sequence.hashCode() * 31 + timestamp.hashCode()) * 31 + requestedDeg.hashCode()) * 31 +
            adjustedDeg.hashCode()

    /**
     * Angles compare with compareTo, so two events with NaN angles are equal while 0.0 and -0.0
     * are not.
     */
    override fun equals(other: Any?): Boolean {
        return other is RotatorTargetAdjusted &&
            sequence == other.sequence &&
            timestamp == other.timestamp &&
            requestedDeg.compareTo(other.requestedDeg) == 0 &&
            adjustedDeg.compareTo(other.adjustedDeg) == 0
    }
}
