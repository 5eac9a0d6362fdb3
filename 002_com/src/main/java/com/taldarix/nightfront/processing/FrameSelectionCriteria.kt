package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * A set of per-frame rejection criteria. A criterion only applies when it is set
 * (non-null). Lower-is-better metrics act as a cap ("reject above") and
 * signal-quality metrics as a floor ("reject below"). Serialized inside
 * [FrameSelectionLimit].
 */
@Serializable
data class FrameSelectionCriteria(
    val fwhmMaxPx: Double? = null,
    val eccentricityMax: Double? = null,
    val psfSignalWeightMin: Double? = null,
    val medianMaxNormalized: Double? = null,
    val starsMin: Int? = null,
    /** When true, frames that cannot be measured are rejected rather than kept. */
    val rejectUnmeasurable: Boolean = false,
) {
    /** True when at least one limit is set (the gate can actually reject something). */
    fun hasAnyCriterion(): Boolean =
        fwhmMaxPx != null || eccentricityMax != null || psfSignalWeightMin != null ||
            medianMaxNormalized != null || starsMin != null || rejectUnmeasurable
}
