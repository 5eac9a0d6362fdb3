/*
 * Records a rotator move as current, target and relative angles plus an optional tolerance, with
 * NinaLogEvent's sequence and timestamp; toString, hashCode and equals are written by hand over
 * all six fields.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

class RotatorMove(
    override val sequence: Long,
    override val timestamp: LocalDateTime,
    val currentDeg: Double,
    val targetDeg: Double,
    val relativeMoveDeg: Double,
    val toleranceDeg: Double?,
) : NinaLogEvent {

    override fun toString(): String {
        return "NinaRotatorMove" +
            "(seq=$sequence," +
            " at=$timestamp," +
            " currentDeg=$currentDeg," +
            " targetDeg=$targetDeg," +
            " relativeMoveDeg=$relativeMoveDeg," +
            " toleranceDeg=$toleranceDeg)"
    }

    /**
     * Folds the fields in declaration order with multiplier 31; a null tolerance contributes 0.
     */
    override fun hashCode(): Int =
        ((((sequence.hashCode() * 31 + timestamp.hashCode()) * 31 + currentDeg.hashCode()) * 31 +
            targetDeg.hashCode()) * 31 + relativeMoveDeg.hashCode()) * 31 + (toleranceDeg?.hashCode() ?: 0)

    /**
     * The three required angles are compared with compareTo, so NaN and signed zero agree with
     * hashCode.
     */
    override fun equals(other: Any?): Boolean {
        return other is RotatorMove &&
            sequence == other.sequence &&
            timestamp == other.timestamp &&
            currentDeg.compareTo(other.currentDeg) == 0 &&
            targetDeg.compareTo(other.targetDeg) == 0 &&
            relativeMoveDeg.compareTo(other.relativeMoveDeg) == 0 &&
            toleranceDeg == other.toleranceDeg
    }
}
