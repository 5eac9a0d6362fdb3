/*
 * Converts frame conditions to and from a serializable form: fromFrameConditions copies each
 * field, storing the timestamp as epoch milliseconds and replacing NaN or infinite doubles with
 * null, and toFrameConditions rebuilds the Instant, so a round trip keeps finite values but not
 * non-finite ones.
 */
package com.taldarix.nightfront.processing

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Serializable mirror of [FrameConditions]. `Instant` is stored as epoch-millis.
 * Non-finite Doubles are coerced to null when converting from [FrameConditions].
 */
@Serializable
data class CachedFrameConditions(
    val dateAvgEpochMillis: Long? = null,
    val raDeg: Double? = null,
    val decDeg: Double? = null,
    val siteLatDeg: Double? = null,
    val siteLongDeg: Double? = null,
    val centAltDeg: Double? = null,
    val airmass: Double? = null,
    val mpsas: Double? = null,
    val skyBrightness: Double? = null,
    val pedestal: Double? = null,
) {
    /**
     * The rebuilt dateAvg loses any sub-millisecond part of the original Instant, because only
     * whole milliseconds were stored.
     */
    fun toFrameConditions() = FrameConditions(
        dateAvg = dateAvgEpochMillis?.let(Instant::ofEpochMilli),
        raDeg = raDeg,
        decDeg = decDeg,
        siteLatDeg = siteLatDeg,
        siteLongDeg = siteLongDeg,
        centAltDeg = centAltDeg,
        airmass = airmass,
        mpsas = mpsas,
        skyBrightness = skyBrightness,
        pedestal = pedestal,
    )

    companion object {
        // Null, NaN and both infinities all become null; for example NaN gives null while 1.5
        // stays 1.5.
        private fun finiteOrNull(value: Double?): Double? =
            if (value != null && value.isFinite()) value else null

        // toEpochMilli throws ArithmeticException for an Instant too far out to fit a Long of
        // milliseconds.
        fun fromFrameConditions(source: FrameConditions) = CachedFrameConditions(
            dateAvgEpochMillis = source.dateAvg?.toEpochMilli(),
            raDeg = finiteOrNull(source.raDeg),
            decDeg = finiteOrNull(source.decDeg),
            siteLatDeg = finiteOrNull(source.siteLatDeg),
            siteLongDeg = finiteOrNull(source.siteLongDeg),
            centAltDeg = finiteOrNull(source.centAltDeg),
            airmass = finiteOrNull(source.airmass),
            mpsas = finiteOrNull(source.mpsas),
            skyBrightness = finiteOrNull(source.skyBrightness),
            pedestal = finiteOrNull(source.pedestal),
        )
    }
}
