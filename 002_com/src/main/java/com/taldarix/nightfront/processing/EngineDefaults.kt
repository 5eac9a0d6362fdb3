package com.taldarix.nightfront.processing

/**
 * The picks Siril has no token for: in a Siril run they give way to the engine's own default
 * (Auto rejection, Siril's default interpolation).
 */
internal object EngineDefaults {
    fun rejectionPicks(): Set<RejectionAlgorithm> = RejectionAlgorithm.entries
        .filter { it != RejectionAlgorithm.AUTO && FileNames.rejectionToken(it) == null }.toSet()

    fun interpolationPicks(): Set<InterpolationMethod> = InterpolationMethod.entries
        .filter { it != InterpolationMethod.AUTO && FileNames.interpolationToken(it) == null }.toSet()
}
