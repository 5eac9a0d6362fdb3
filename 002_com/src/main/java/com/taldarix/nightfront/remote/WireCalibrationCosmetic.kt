/*
 * Converts a processing-side cosmetic calibration into a serializable form, turning its settings
 * and defect rows into wire types and storing the defect map path relative to the project root.
 */
package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

@Serializable
data class WireCalibrationCosmetic(
    val settings:WireCosmeticCorrectionSettings,
    val defects:List<WireDefectMapRow>,
    val defectMapSha256:String?) {

    companion object {
        /**
         * The sha256 argument is stored as given and is not computed or checked here.
         */
        fun create(
            cosmetic:com.taldarix.nightfront.processing.CalibrationCosmetic,
            root:ProjectRoot,
            sha256:String?): WireCalibrationCosmetic {
            // The copy replaces the defectMapPath from fromSettings with a path relative to root,
            // or null when the source path is null or blank.
            return WireCalibrationCosmetic(
                settings = WireCosmeticCorrectionSettings.fromSettings(cosmetic.settings).copy(
                    // A blank defect map path is treated as absent
                    defectMapPath = cosmetic.settings.defectMapPath
                        ?.takeIf { it.isNotBlank() }
                        ?.let { path -> root.relativize(path) }),
                defects = cosmetic.defects.map { WireDefectMapRow.fromProcessingRow(it) },
                defectMapSha256 = sha256)
        }
    }
}
