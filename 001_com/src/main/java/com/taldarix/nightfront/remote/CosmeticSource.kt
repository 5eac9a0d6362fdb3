package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CosmeticCorrectionSettings
import com.taldarix.nightfront.processing.Defect

/**
 * The cosmetic-correction input for a calibration request.
 *
 * Either the engine's working settings, or transported settings with the
 * run's defect set carried by value.
 */
sealed interface CosmeticSource {
    /** The engine's working correction settings. */
    data class FromSettings(
        val settings: CosmeticCorrectionSettings,
    ) : CosmeticSource

    /** Transported settings plus the run's defect set. */
    data class Transported(
        val settings: CosmeticCorrectionSettings,
        /** The run's defect set, carried by value. */
        val defects: List<Defect>,
        /** The defect map's SHA-256, or null when none was sent. */
        val defectMapSha256: String?,
    ) : CosmeticSource
}
