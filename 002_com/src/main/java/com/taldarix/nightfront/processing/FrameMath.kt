package com.taldarix.nightfront.processing

import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * Pure frame math.
 */
object FrameMath {

    /** Set temperature preferred, else measured; null when neither is present. */
    fun roundedExposure(m: FrameHeader): Int? = (m.setTempC ?: m.ccdTempC)?.let(::roundHalfUp)

    /** Round half up, sign-aware. */
    fun roundHalfUp(value: Double): Int =
        if (value >= 0) floor(value + 0.5).toInt() else -floor(-value + 0.5).toInt()

    /** Rounds to the nearest thousandth. */
    fun roundToThousandth(value: Double?): Double? = value?.let { (it / 0.001).roundToLong() * 0.001 }

    /**
     * Null unless both binnings are present; 2 and 2 give "2x2".
     */
    fun dimensionString(m: FrameHeader): String? =
        if (m.binX != null && m.binY != null) "${m.binX}x${m.binY}" else null

    /**
     * Null or blank yields null; "  Gain " becomes "gain".
     */
    fun normalizeKey(value: String?): String? =
        value?.trim()?.ifEmpty { null }?.lowercase()

    /** Trimmed and lowercased; null when blank. */
    fun normalizeLabel(value: String?): String? = value?.trim()?.ifEmpty { null }?.lowercase()

    /**
     * The unsigned angular separation between two angles in degrees, 0..180, taken on the
     * signed difference mod 360.
     */
    fun angularSeparation(a: Double, b: Double): Double {
        // Kotlin's % keeps the dividend's sign, so adding 360 and taking % again maps into 0..360.
        // For a=10, b=350: -340 becomes 20.
        val d = ((a - b) % 360 + 360) % 360
        // Folding past 180 gives the short way round: 190 becomes 170.
        return if (d > 180) 360 - d else d
    }

    /** Within a degree of the same angle. */
    fun isNear(a: Double, b: Double): Boolean = angularSeparation(a, b) <= 1.0

    /** Within a degree of the opposite angle. */
    fun isOpposite(a: Double, b: Double): Boolean =
        kotlin.math.abs(angularSeparation(a, b) - 180.0) <= 1.0
}
