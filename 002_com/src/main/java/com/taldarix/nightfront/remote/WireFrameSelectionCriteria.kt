/*
 * Serializable mirror of FrameSelectionCriteria that copies each field across in both directions,
 * passing null limits through unchanged.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.FrameSelectionCriteria
import kotlinx.serialization.Serializable

@Serializable
data class WireFrameSelectionCriteria(
    val fwhmMaxPx: Double?,
    val eccentricityMax: Double?,
    val psfSignalWeightMin: Double?,
    val medianMaxNormalized: Double?,
    val starsMin: Int?,
    val rejectUnmeasurable: Boolean,
) {
    /**
     * Arguments are positional, so their order must match FrameSelectionCriteria's constructor;
     * reordering either class would still compile yet swap same-typed limits such as the Doubles.
     */
    fun toFrameSelectionCriteria(): FrameSelectionCriteria = FrameSelectionCriteria(
        fwhmMaxPx,
        eccentricityMax,
        psfSignalWeightMin,
        medianMaxNormalized,
        starsMin,
        rejectUnmeasurable,
    )

    companion object {
        fun fromFrameSelectionCriteria(c: FrameSelectionCriteria): WireFrameSelectionCriteria = WireFrameSelectionCriteria(
            c.fwhmMaxPx,
            c.eccentricityMax,
            c.psfSignalWeightMin,
            c.medianMaxNormalized,
            c.starsMin,
            c.rejectUnmeasurable,
        )
    }
}
