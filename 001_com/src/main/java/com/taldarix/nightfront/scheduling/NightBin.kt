package com.taldarix.nightfront.scheduling

import com.taldarix.nightfront.model.Candidate
import com.taldarix.nightfront.model.SkyConditions
import com.taldarix.nightfront.model.Target

/**
 * One night bin: the sky snapshot at its start plus the candidate set with its
 * moon separations and target hour angles.
 */
data class NightBin(
   val epochSec: Long,
   val nightIdx: Int,
   val cloudCoverPct: Int,
   val seeingForecast: Int,
   val transparencyForecast: Int,
   val validBlocks: List<Candidate>,
   val moonIllumination: Double,
   val moonAltDeg: Double,
   val moonAgeDays: Double,
   val moonSeparationDeg: Map<Candidate, Double>,
   val targetHourAngleDeg: Map<Target, Double>,
   val isAstronomicallyDark: Boolean,
   val nightFullDarkSec: Long,
) {
   /**
    * The bin's seeing, transparency and darkness as [SkyConditions].
    */
   public val skyConditions: SkyConditions
      get() = SkyConditions(seeingForecast, transparencyForecast, isAstronomicallyDark)
}
