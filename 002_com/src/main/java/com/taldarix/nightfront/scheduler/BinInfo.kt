package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.ImagingBlock
import com.taldarix.nightfront.model.PreferenceConditions
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.TargetPositions

/**
 * One time slice of the planning-window grid.
 *
 * Per-bin target positions live in a [TargetPositions]; ask it for a
 * specific target's value at this instant via [altitudeAt] / [azimuthAt].
 *
 * [nightFullDarkSec] is the span of full darkness in the bin's night.
 */
data class BinInfo(
    val epochSec: Long,
    val nightIdx: Int,
    val cloudCoverPct: Int?,
    val seeingForecast: Int?,
    val transparencyForecast: Int?,
    val validBlocks: List<ImagingBlock>,
    val moonIllumination: Double,
    val moonAltDeg: Double,
    /** Days since the last new moon. */
    val moonAgeDays: Double,
    val moonSeparationDeg: Map<ImagingBlock, Double>,
    /** Hour angle (degrees) of each target at this bin's epoch. */
    val targetHourAngleDeg: Map<Target, Double>,
    val isAstronomicallyDark: Boolean,
    val nightFullDarkSec: Long,
    val positions: TargetPositions,
) {
    /**
     * Both lookups use this bin's own epochSec, not a time chosen by the caller.
     */
    fun altitudeAt(target: Target): Double = positions.raDegAt(target, epochSec)
    fun azimuthAt(target: Target): Double = positions.decDegAt(target, epochSec)

    /** This bin's conditions as [PreferenceConditions]. */
    fun toConditions(): PreferenceConditions =
        PreferenceConditions(
            seeing = seeingForecast,
            transparency = transparencyForecast,
            isAstronomicallyDark = isAstronomicallyDark,
            moonAltDeg = moonAltDeg,
            moonIllumination = moonIllumination,
        )
}
